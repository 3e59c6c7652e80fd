package com.rentalin.ext;

import java.io.Serializable;

/**
* This class represents the id of applet <br>
*/
 public final class SnapletID implements Serializable
 {
   /**
    * constructor.
    */
   public SnapletID()
   {
   }

   /**
    * Application ID.
    */
   public int ApplicationID;

   /**
    * Application is of the following category.
    */
   public int CategoryID;

   /**
    * The vendor who developed applet.
    */
   public int VendorID;
 }
