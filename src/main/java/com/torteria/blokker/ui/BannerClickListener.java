/*
 * Receives the clicked banner before its link or store page opens.
 */
package com.torteria.blokker.ui;

public interface BannerClickListener {
	
	void onBannerClick(BannerAd banner);
}
