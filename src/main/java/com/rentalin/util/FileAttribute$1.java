/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.rentalin.util;

 class FileAttribute$1 {
}
