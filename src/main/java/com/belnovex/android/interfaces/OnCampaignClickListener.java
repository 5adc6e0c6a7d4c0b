package com.belnovex.android.interfaces;

import org.json.JSONObject;

/**
 * What a campaign popup tells the app; each call gets the popup's arguments as JSON.
 */
public interface OnCampaignClickListener {
	/**
	 * A popup shown without arguments still calls these, with no m_idx in campaign.
	 */
	void onClick(JSONObject campaign);

	void onClose(JSONObject campaign);

	void onNotToday(JSONObject campaign);
}
