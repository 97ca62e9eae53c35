/*
 * Holds one product or receipt record used by the stores and IapManager. sku and productType
 * identify it; orderId, token and consumed describe a purchase; and the text, price and details
 * fields describe the store listing. productType drives isProduct and isCreditSku, and mergeFrom
 * fills in missing listing text.
 */
package app.ads;

import java.util.List;

//****************************************************************************************

public class Sku {
	public String sku = "";
	public String productType = "";
	public String orderId = "";
	public String token = "";
	public String title = "";
	public boolean consumed = false;
	public String label = "";
	public String description = "";
	public String price = "";
	public String currencyCode = "";
	public String priceText = "";
	/**
	 * Holds the store's own listing object; GooglePlayBilling casts it to SkuDetails when buying.
	 */
	public Object details = null;

	//========================================================================

	public boolean isProduct() {
		String type = this.productType;
		// Any non-empty type except PROMODE and ADVERTS counts, so every credit type is also a
		// product.
		return (type != null && !type.isEmpty() && !type.equals("PROMODE") && !type.equals("ADVERTS") &&!type.equals("") );
	}

	public boolean isCreditSku(){
		if( this.productType.equals("ADVERTS") ) return false;
		if( this.productType.equals("PROMODE") ) return false;
		if( this.productType.equals("C0050") ) return true;
		if( this.productType.equals("C0100") ) return true;
		if( this.productType.equals("C0200") ) return true;
		if( this.productType.equals("C0250") ) return true;
		if( this.productType.equals("C0500") ) return true;
		if( this.productType.equals("C0750") ) return true;
		if( this.productType.equals("C1000") ) return true;
		if( this.productType.equals("C1500") ) return true;
		if( this.productType.equals("C2000") ) return true;
		if( this.productType.equals("C2500") ) return true;
		if( this.productType.equals("C5000") ) return true;
		// Any other type still counts when the sku text contains "cloud" in any case.
		if( sku.toLowerCase().contains("cloud") ) return true;
		return false;
	}

	public void mergeFrom(List<Sku> list) {
		for (int i = 0; i < list.size(); i++) {
			Sku source = list.get(i);
			// A source matches on an equal non-empty productType or an equal sku, case ignored.
			// Only empty fields are filled, so the first matching source wins: prices "1" then "2"
			// leave "1".
			if ((source.productType != null && !source.productType.isEmpty() && source.productType.equalsIgnoreCase(this.productType)) || (source.sku != null && source.sku.equalsIgnoreCase(this.sku))) {
				if (this.description.isEmpty() && !source.description.isEmpty()) this.description = source.description;
				if (this.price.isEmpty() && !source.price.isEmpty()) this.price = source.price;
				if (this.currencyCode.isEmpty() && !source.currencyCode.isEmpty()) this.currencyCode = source.currencyCode;
				if (this.priceText.isEmpty() && !source.priceText.isEmpty()) this.priceText = source.priceText;
			}
		}
	}

	//========================================================================

}
