/*
 * Mutable data holder for one device record: a phone number, numeric IDs for the device, its
 * company and its subfleet, a group string, a position as xLong and yLat, a course, an ignition
 * flag, a distance, and status, last-time and location strings. The constructor fills every field
 * at once. After that, each field has its own getter and setter, which store or return the value
 * without checking or converting it.
 */
package com.ellevo.mobilenet.wsclient.en;

public class DeviceModel {

	

	private String PhoneNo;
	private int ID;
	private String Name;
	private int CompanyID;
	private int SubFleetID;
	private String UGroup;
	/**
	 * xLong holds the longitude and yLat the latitude, as the setter parameter names show; neither
	 * value is range-checked.
	 */
	private double xLong;
	private double yLat;
	private double Course;
	private boolean Ignition;
	private double Distance;
	private String Status;
	/**
	 * LastTime stays a plain string, so no date parsing or format check happens here.
	 */
	private String LastTime;
	private String Location;

	
	
	
	// Constructor
	public DeviceModel(String PhoneNo, int ID, String Name, int CompanyID, int SubfleetID, String UGroup, double xLong, double yLat,
						double Course, boolean Ignition, double Distance , String Status, String LastTime,
						String Location) {

		// Many parameters share a type, so swapping two of them, such as ID and CompanyID, still
		// compiles and silently stores values in the wrong fields.
		this.PhoneNo = PhoneNo;
		this.ID = ID;
		this.Name = Name;
		this.CompanyID = CompanyID;
		this.SubFleetID = SubfleetID;
		this.UGroup = UGroup;
		this.xLong = xLong;
		this.yLat = yLat;
		this.Course = Course;
		this.Ignition = Ignition;
		this.Distance = Distance;
		this.Status = Status;
		this.LastTime = LastTime;
		this.Location = Location;
	}

	
	public void setPhoneNo(String phoneNo) {
		PhoneNo = phoneNo;
	}

	public String getPhoneNo() {
		return PhoneNo;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public int getID() {
		return ID;
	}

	public void setName(String Name) {
		this.Name = Name;
	}

	public String getName() {
		return Name;
	}

	public void setCompanyID(int CompanyID) {
		this.CompanyID = CompanyID;
	}

	public int getCompanyID() {
		return CompanyID;
	}

	public void setSubfleetID(int SubfleetID) {
		this.SubFleetID = SubfleetID;
	}

	public int getSubfleetID() {
		return SubFleetID;
	}

	/**
	 * The group is read and written through setGroup and getGroup but kept in the UGroup field.
	 */
	public void setGroup(String Group) {
		this.UGroup = Group;
	}

	public String getGroup() {
		return UGroup;
	}

	public void setxLong(double Longitude) {
		this.xLong = Longitude;
	}

	/**
	 * Returns xLong, the same field that setxLong writes.
	 */
	public double getLongitude() {
		return xLong;
	}

	public void setyLat(double Latitude) {
		this.yLat = Latitude;
	}

	public double getyLat() {
		return yLat;
	}

	public void setCourse(double Course) {
		this.Course = Course;
	}

	public double getCourse() {
		return Course;
	}

	public void setIgnition(boolean Ignition) {
		this.Ignition = Ignition;
	}

	public boolean getIgnition() {
		return Ignition;
	}

	public void setDistance(double Distance) {
		this.Distance = Distance;
	}

	public double getDistance() {
		return Distance;
	}

	public void setStatus(String Status) {
		this.Status = Status;
	}

	public String getStatus() {
		return Status;
	}

	public void setLastTime(String LastTime) {
		this.LastTime = LastTime;
	}

	public String getLastTime() {
		return LastTime;
	}

	public void setLocation(String Location) {
		this.Location = Location;
	}

	public String getLocation() {
		return Location;
	}

	

	
	
}
