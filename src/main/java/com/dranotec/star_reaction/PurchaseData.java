/*
 * Holds one store item: its category, SKU, texts, ownership and an optional required SKU with its
 * text. parse fills an instance from tagged text read as key and value pairs. It unescapes the
 * text fields and hands any "base" value to Entity2 so the inherited state is restored into the
 * same object.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.DataReader;
import com.dranotec.core.Entity2;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.Storage;

public final class PurchaseData extends Entity2 {
	private String category;
	private String sku;
	private String title;
	private String description;
	private String detail;
	private boolean owned;
	
	// relationships
	private String requireSku;
	private String requireText;
	
	/**
	 * owned always starts false, whatever is passed; setOwned changes it afterwards.
	 */
	private PurchaseData(String category, String sku, String title, String description, String detail, boolean owned) {
		super("p_data");
		
		this.category = category;
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.detail = detail;
		this.owned = false;
		
		// The requirement fields default to empty strings rather than null.
		requireSku = "";
		requireText = "";
	}
	
	public String getCategory() { return category; }
	public String getSku() { return sku; }
	
	public void setTitle(String newTitle) { title = newTitle; }
	public String getTitle() { return title; }
	public void setDescription(String newDescription) { description = newDescription; }
	public String getDescription() { return description; }
	public void setDetail(String newDetail) { detail = newDetail; }
	private String getDetail() { return detail; }
	
	public void setOwned(boolean newOwned) { owned = newOwned; }
	public boolean isOwned() { return owned; }
	
	public String getRequireSku() { return requireSku; }
	public String getRequireText() { return requireText; }
	
	public static PurchaseData parse(String data) {
		DataReader r = new DataReader(data);
		// On a header mismatch an ERROR event is posted, but parsing still goes on and an object
		// is returned.
		if (!r.getHeader().equals("<PurchaseData>")) {
			ErrorReport e = ErrorReport.fromKey("data_cast_fail");
			e.addDetail(r.getHeader()+" =/= <PurchaseData>");
			
			Event.post(null, EventType.ERROR, "data_cast_fail", e);
		}
		
		PurchaseData newObj = new PurchaseData("", "", "", "", "", false);
		
		loop: while (r.hasNext()) {
			String key = r.next();

			// Each key is followed by its value, read with a second r.next(). category and sku are
			// stored as read, while the text fields are unescaped.
			if (key.equals("category")) {
				newObj.category = r.next();
				continue loop;
			}
			
			if (key.equals("sku")) {
				newObj.sku = r.next();
				continue loop;
			}
			
			if (key.equals("title")) {
				newObj.title = Storage.unescape(r.next());
				continue loop;
			}
			
			if (key.equals("description")) {
				newObj.description = Storage.unescape(r.next());
				continue loop;
			}
			
			if (key.equals("require_sku")) {
				newObj.requireSku = Storage.unescape(r.next());
				continue loop;
			}
			
			if (key.equals("require_text")) {
				newObj.requireText = Storage.unescape(r.next());
				continue loop;
			}
			
			if (key.equals("base")) {
				// Restores the inherited Entity2 state into this object instead of creating a new
				// one.
				Entity2.deserializeInto(r.next(), newObj);
				continue loop;
			}
		}
		
		return newObj;
	}
	
	private static Entity2 parseBase(String data) {
		return parse(data);
	}
}
