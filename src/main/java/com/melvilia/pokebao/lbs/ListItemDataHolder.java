/*
 * Copies the name, address and location of a PoiInfo at construction; with no accessors, the
 * copied fields cannot be read from outside.
 */
package com.melvilia.pokebao.lbs;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

public class ListItemDataHolder {

	private String mName;
	private String mAddress;
	private LatLng mLocation;

	public ListItemDataHolder(PoiInfo poi) {
		// poi must be non-null, as its fields are read directly.
		this.mName = poi.name;
		this.mAddress = poi.address;
		this.mLocation = poi.location;
	}
}
