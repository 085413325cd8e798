package com.FenraRix;

/**
 * One track of a playlist: where its audio lives and what to show for it.
 */
public class AudioItem {
	public String url;
	public String title;
	public String description;
	public String type;
}
