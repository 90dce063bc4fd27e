/*
 * Row data for a task turnpoint. It is filled once by the constructor and read through getters.
 */
package com.braronix.trackalia.lite;

/**
 * List row model for a turnpoint of a task. distance is the cumulative distance in metres from
 * the first turnpoint; id -1 is the "no goto" row.
 */
public class ItemTurnpoints {
	protected long id;
	protected String name = "";
	protected int waypoint;
	protected int type;
	protected int color;
	protected double distance;
	protected double puntuation;
	protected int inout;
	protected String description = "";

	/**
	 * Arguments are stored as given, without checks, so a null name or description reaches its
	 * getter.
	 */
	public ItemTurnpoints(long id, String name, int waypoint, int type, int color, double distance,
			double puntuation, int inout, String description) {
		super();
		this.id = id;
		this.name = name;
		this.waypoint = waypoint;
		this.type = type;
		this.color = color;
		this.distance = distance;
		this.puntuation = puntuation;
		this.inout = inout;
		this.description = description;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getColor() {
		return color;
	}

	public double getDistance() {
		return distance;
	}

	public double getPuntuation() {
		return puntuation;
	}

	public int getInOut() {
		return inout;
	}

	public String getDescription() {
		return description;
	}
}
