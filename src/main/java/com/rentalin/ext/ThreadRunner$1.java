/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.rentalin.ext;

 class ThreadRunner$1 {
}
