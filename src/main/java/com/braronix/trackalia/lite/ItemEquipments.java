/*
 * Row data for an equipment entry: id, name, activity code, track count and an optional image
 * path. All of it is set by a constructor and read through getters.
 */
package com.braronix.trackalia.lite;

/**
 * List row model for an equipment. tracks is the number of tracks made with it; -1 shows the
 * activity only. rutaImagen is the path of its photo, "" when it has none.
 */
public class ItemEquipments {
	protected long id;
	protected String name = "";
	protected int activity;
	protected int tracks;
	protected String rutaImagen = "";

	public ItemEquipments(long id, String name, int activity, int tracks) {
		super();
		this.id = id;
		this.name = name;
		this.activity = activity;
		this.tracks = tracks;
	}

	public ItemEquipments(long id, String name, int activity, int tracks, String rutaImagen) {
		// This constructor delegates and then overwrites rutaImagen, so a null argument replaces
		// the "" default. The four-argument constructor keeps that default.
		this(id, name, activity, tracks);
		this.rutaImagen = rutaImagen;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getActivity() {
		return activity;
	}

	public int getTracks() {
		return tracks;
	}

	public String getRutaImagen() {
		return rutaImagen;
	}
}
