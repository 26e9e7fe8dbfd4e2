/*
 * Holds a latitude and a longitude as bindable properties, and each setter fires a change event
 * with the old and new values. The constructor goes through the setters, so both events fire from
 * null when the object is built.
 */
package net.wellevo.matchup.viewmodels;

public class GeoPointViewModel extends ViewModelBase {
	public GeoPointViewModel(Double lat, Double lon) {
		setLat(lat);
		setLon(lon);
	}

	private Double lat;

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		Double oldLat = this.lat;
		this.lat = lat;
		firePropertyChange("lat", oldLat, lat);
	}

	private Double lon;

	public Double getLon() {
		return lon;
	}

	public void setLon(Double lon) {
		Double oldLon = this.lon;
		this.lon = lon;
		firePropertyChange("lon", oldLon, lon);
	}
}
