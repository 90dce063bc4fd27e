/*
 * Row data for a waypoint. It is filled once by the constructor and read through getters.
 */
package com.braronix.trackalia.lite;

/**
 * List row model for a waypoint. The string fields start as "" so their getters do not return
 * null unless the constructor passes null.
 */
public class ItemWaypoints {
	protected long id;
	protected String name = "";
	protected int type;
	protected String comment = "";
	protected String date = "";
	protected String duration = "";
	protected String rutaImagen = "";
	protected String description = "";

	/**
	 * Every field is assigned here. The values are stored without conversion or checks, and date
	 * and duration are kept as text.
	 */
	public ItemWaypoints(long id, String name, int type, String comment, String date, String duration,
			String rutaImagen, String description) {
		super();
		this.id = id;
		this.name = name;
		this.type = type;
		this.comment = comment;
		this.date = date;
		this.duration = duration;
		this.rutaImagen = rutaImagen;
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

	public String getComment() {
		return comment;
	}

	public String getRutaImagen() {
		return rutaImagen;
	}

	public String getDescription() {
		return description;
	}
}
