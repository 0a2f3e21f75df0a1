/*
 * Article update that uses its own title as its list section heading and adds an excerpt.
 */
package com.cynevo.android.model;

import com.willowtreeapps.android.shared.lv.Sectionable;

public class Update extends Article implements Sectionable {
	public String excerpt;
	@Override
	public String getSection() {
		return this.title;
	}
}
