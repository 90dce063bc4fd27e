/*
 * Plain holder for one track row: an id; text for activity, user, zone, title, date, distance,
 * time and sdimported; an image path; a competition value; a trackalia number; and a track number.
 * The two full constructors differ only in whether rutaImagen is passed in. The no-argument one
 * keeps the field defaults.
 */
package com.braronix.trackalia.lite;

public class ItemTracks {
	protected long id;
	/**
	 * Text fields start empty, so a no-argument instance returns non-null strings until a setter
	 * or constructor stores null.
	 */
	protected String actividad = "";
	protected String usertrack = "";
	protected String zonetrack = "";
	protected String titulotrack = "";
	protected String fecha = "";
	protected String distancia = "";
	protected String tiempo = "";
	protected String sdimported = "";
	protected String rutaImagen = "";
	/**
	 * Boxed and defaulting to -1; getCompetition unboxes it, so it must not be set to null.
	 */
	protected Integer competition = -1;
	protected long trackalia = 0;
	protected int numbertrack = 0;

	public ItemTracks() {
	}

	
	/**
	 * The titulo argument is stored in titulotrack, and rutaImagen is set to an empty string.
	 */
	public ItemTracks(long id, String actividad, String usertrack, String zonetrack, String titulo, String fecha,
			String distancia, String tiempo, String sdimported, int competition, long trackalia, int numbertrack) {
		super();
		this.id = id;
		this.actividad = actividad;
		this.usertrack = usertrack;
		this.zonetrack = zonetrack;
		this.titulotrack = titulo;
		this.fecha = fecha;
		this.distancia = distancia;
		this.tiempo = tiempo;
		this.sdimported = sdimported;
		this.rutaImagen = "";
		this.competition = competition;
		this.trackalia = trackalia;
		this.numbertrack = numbertrack;
	}

	/**
	 * Same as the constructor above, but it also stores the given rutaImagen.
	 */
	public ItemTracks(long id, String actividad, String usertrack, String zonetrack, String titulo, String fecha,
			String distancia, String tiempo, String sdimported, String rutaImagen, int competition, long trackalia, int numbertrack) {
		super();
		this.id = id;
		this.actividad = actividad;
		this.usertrack = usertrack;
		this.zonetrack = zonetrack;
		this.titulotrack = titulo;
		this.fecha = fecha;
		this.distancia = distancia;
		this.tiempo = tiempo;
		this.sdimported = sdimported;
		this.rutaImagen = rutaImagen;
		this.competition = competition;
		this.trackalia = trackalia;
		this.numbertrack = numbertrack;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getRutaImagen() {
		return rutaImagen;
	}

	public void setRutaImagen(String rutaImagen) {
		this.rutaImagen = rutaImagen;
	}

	public String getTituloTrack() {
		return titulotrack;
	}

	public void setTituloTrack(String titulo) {
		this.titulotrack = titulo;
	}

	public String getActividad() {
		return actividad;
	}

	public void setActividad(String actividad) {
		this.actividad = actividad;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getDistancia() {
		return distancia;
	}

	public void setDistancia(String distancia) {
		this.distancia = distancia;
	}

	public String getTiempo() {
		return tiempo;
	}

	public void setTiempo(String tiempo) {
		this.tiempo = tiempo;
	}

	public String getSdimported() {
		return sdimported;
	}

	public void setSdimported(String sdimported) {
		this.sdimported = sdimported;
	}

	public String getUserTrack() {
		return usertrack;
	}

	public void setUserTrack(String usertrack) {
		this.usertrack = usertrack;
	}

	public String getZoneTrack() {
		return zonetrack;
	}

	public void setZoneTrack(String zonetrack) {
		this.zonetrack = zonetrack;
	}
	
	public int getCompetition() {
		return competition;
	}

	public void setCompetition(int competition) {
		this.competition = competition;
	}	

	public long getTrackalia() {
		return trackalia;
	}

	public void setTrackalia(long trackalia) {
		this.trackalia = trackalia;
	}

	/**
	 * Returns the int field widened to long, while the setter takes an int.
	 */
	public long getNumberTrack() {
		return numbertrack;
	}

	public void setNumberTrack(int numbertrack) {
		this.numbertrack = numbertrack;
	}

}
