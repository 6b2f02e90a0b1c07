/*
 * Plain value holder for one pharmacy: the constructor sets all thirteen string fields in
 * parameter order, and the getters return them unchanged. distancia is the only field with a
 * setter, so it alone can be updated through a method after creation. No field is parsed or
 * checked here, so latitude, longitude and distance all stay text.
 */
package com.norvatia.farmaguardia;

public class Farmacias {
	String id;
	String nombre;
	String direccion;
	String cp;
	String localidad;
	String provincia;
	String tlf;
	String fax;
    String h12h;
    String h24h;
    String lat;
    String lon;
    String distancia;

	public Farmacias(String pId, String pNombre, String pDireccion,
			String pCp, String plocalidad, String pProvincia, String pTlf, String pFax, String p12h, String p24h, String plat, String plon, String pdistancia) {
		id = pId;
		nombre = pNombre;
		direccion = pDireccion;
		cp = pCp;
		localidad = plocalidad;
		provincia = pProvincia;
		tlf = pTlf;
		fax = pFax;
        h12h = p12h;
        h24h = p24h;
        lat = plat;
        lon = plon;
        distancia = pdistancia;

	}

	public String getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	public String getDireccion() {
		return direccion;
	}

	public String getCp() {
		return cp;
	}

	public String getLocalidad(){
		return localidad;
	}

	public String getProvincia() {
		return provincia;
	}

	public String getTlf() {
		return tlf;
	}

	public String getFax() {
		return fax;
	}

    public String get12h(){
        return h12h;
    }

    public String get24h(){
        return h24h;
    }
    public String getLat(){
        return lat;
    }
    public String getLon(){
        return lon;
    }
    public String getDistancia(){
        return distancia;
    }
    public void setDistancia(String pdistancia){
        distancia = pdistancia;
    }

}
