package com.rentalin.ext;

import java.io.Serializable;

/**
* This class holds information about the Applet.
* Its fields are filled while loading Applet into
* Java Runtime Environment.
*/
public class SnapletInfoHolder implements Serializable
{
	/**
	* Field holds ID of the Applet.
	*/
	public int _ID;

	/**
	* THis flag indicates if the license key needed.
	*/
	public boolean _licenseNeeded;

	/**
	* THis flag indicates if the applet instance(created
	* on the basis of the holded instance) is active.
	*/
	public boolean _isInstanceActive;

	/**
	* THis flag indicates if the license is valid.
	*/
	public boolean _licenseValid;

	/**
	* Indicates the name of the class containing
	* implementation of the applet.
	*/
	public String _appletClassName;

	/**
	* User Readable class name of the applet.
	*/
	public String _className;

	/**
	* The name of the jar file, containing original
	* applet implementation.
	*/
	public String _jarName;

	/**
	* Vendor name.
	*/
	public String _vendor;

	/**
	* THe name of the applet.
	*/
	public String _name;

	/**
	* The version of the applet.
	*/
	public String _version;

	/**
	* THe description of the
	* applet.
	*/
	public String _description;

	/**
	* The name of the file, containing icon of the applet.
	*/
	public String _iconFile;

	/**
	* URL of the license knocker.
	*/
	public String _licenseURL;
 }
