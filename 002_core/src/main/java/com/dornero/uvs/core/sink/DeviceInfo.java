/*
 * Describes a sink device: identity strings such as product, brand, vendor code, manufacturer,
 * country and OS, plus nested objects for display, touch input and multimedia hardware. The
 * constructor gives every field a default and creates the three nested objects, so any value never
 * set later keeps its default. There are no setters for the nested objects; callers change them in
 * place through the instances the getters return, and those getters never return null.
 */
package com.dornero.uvs.core.sink;

import com.dornero.uvs.core.utils.ImageSize;

public class DeviceInfo {

	private String product;
	private String brand;
	private String vendorCode;
	private String manufacturer;
	private String countryCode;
	private String osType;
	private String osVersion;
	private DisplayInfo displayInfo;
	private TouchInfo touchInfo;
	private MultimediaInfo multimediaInfo;

	/**
	 * These defaults stay until overwritten; vendorCode alone starts as null, so toString prints
	 * "(null)" after the brand until it is set.
	 */
	public DeviceInfo() {
		product = "WHAT";
		brand = "DORNERO";
		vendorCode = null;
		manufacturer = "DORNERO";
		countryCode = "kr";
		osType = "Windows CE";
		osVersion = "6.0 or 7.0";

		displayInfo = new DisplayInfo();
		touchInfo = new TouchInfo();
		multimediaInfo = new MultimediaInfo();
	}

	/**
	 * Returns the live nested object, so changes made through it show up in this DeviceInfo.
	 */
	public TouchInfo getTouchInfo() {
		return touchInfo;
	}

	public DisplayInfo getDisplayInfo() {
		return displayInfo;
	}

	public MultimediaInfo getMultimediaInfo() {
		return multimediaInfo;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getProduct() {
		return product;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getBrand() {
		return brand;
	}

	public void setVendorCode(String vendorCode) {
		this.vendorCode = vendorCode;
	}

	public String getVendorCode() {
		return vendorCode;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * Joins country, brand, manufacturer and product with dots. With the defaults this gives
	 * "kr.DORNERO.DORNERO.WHAT". A null field is appended as the text "null".
	 */
	public String getDottedId() {
		StringBuilder builder = new StringBuilder();
		builder.append(countryCode);
		builder.append('.').append(brand);
		builder.append('.').append(manufacturer);
		builder.append('.').append(product);

		return builder.toString();
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsVersion(String version) {
		this.osVersion = version;
	}

	public String getOsVersion() {
		return osVersion;
	}

	/**
	 * Includes product, brand with vendor code in parentheses, manufacturer, country and the three
	 * nested parts, but not the OS fields; with the defaults it begins "DeviceInfo=[
	 * WHAT/DORNERO(null)/DORNERO/kr ,Display=[".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DeviceInfo=[ ");
		builder.append(product);
		builder.append("/").append(brand).append("(").append(vendorCode).append(")");
		builder.append("/").append(manufacturer);
		builder.append("/").append(countryCode);
		builder.append(" ,").append(displayInfo);
		builder.append(",").append(touchInfo);
		builder.append(',').append(multimediaInfo);
		builder.append("]");

		return builder.toString();
	}

	/**
	 * Screen properties. The defaults are an 800 by 480 resolution, orientation -1 and a size of
	 * 7, which toString writes with an inch suffix.
	 */
	public static class DisplayInfo {

		private boolean enabled;
		private ImageSize resolution;
		private int orientation;
		private int displaySize;

		public DisplayInfo() {
			enabled = false;
			resolution = new ImageSize(800, 480);
			orientation = -1;
			displaySize = 7;
		}

		public void setResolution(ImageSize resolution) {
			this.resolution = resolution;
		}

		public void setOrientation(int orientation) {
			this.orientation = orientation;
		}

		public void setDisplaySize(int displaySize) {
			this.displaySize = displaySize;
		}

		public ImageSize getResolution() {
			return resolution;
		}

		public int getOrientation() {
			return orientation;
		}

		public int getDisplaySize() {
			return displaySize;
		}

		/**
		 * With the default orientation and size this yields "Display=[res=" plus the resolution's
		 * own text, then ",org=-1,size=7inch]".
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Display=[res=").append(resolution);
			builder.append(",org=").append(orientation);
			builder.append(",size=").append(displaySize).append("inch");
			builder.append("]");

			return builder.toString();
		}
	}

	/**
	 * Touch input properties: a type code starting at -1, a multi-touch flag starting false and a
	 * maximum input count starting at 1.
	 */
	public static class TouchInfo {

		private boolean enabled;
		private int type;
		private boolean multiTouch;
		private int maxInput;

		public TouchInfo() {
			enabled = false;
			type = -1;
			multiTouch = false;
			maxInput = 1;            // default = 1 (single touch)
		}

		public void setMultiTouch(boolean multiTouch) {
			this.multiTouch = multiTouch;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setMaxInput(int maxInput) {
			this.maxInput = maxInput;
		}

		/**
		 * With the defaults this yields "Touch=[type=-1,multi_touch=false(max_input=1)]".
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Touch=[type=").append(type);
			builder.append(",multi_touch=").append(multiTouch);
			builder.append("(max_input=").append(maxInput).append(")]");

			return builder.toString();
		}
	}

	/**
	 * Flags for whether the device has a scaler and a rotator; both start false.
	 */
	public static class MultimediaInfo {

		private boolean scaler;
		private boolean rotator;

		public MultimediaInfo() {
			scaler = false;
			rotator = false;
		}

		public void setScaler(boolean scaler) {
			this.scaler = scaler;
		}

		public void setRotator(boolean rotator) {
			this.rotator = rotator;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Multimedia=[scaler=").append(scaler);
			builder.append(",rotator=").append(rotator);

			return builder.toString();
		}

	}

}
