/*
 * Stand-in for a Play Games leaderboard, with a variant for each time span and collection.
 */
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;

public final class Leaderboard {
	private final String leaderboardId;
	private final ArrayList<LeaderboardVariant> variants = new ArrayList<LeaderboardVariant>();

	/**
	 * A public constructor, whereas Play Games' Leaderboard is an interface filled from loaded
	 * data.
	 */
	public Leaderboard(String leaderboardId) {
		this.leaderboardId = leaderboardId;
		for (int timeSpan = LeaderboardVariant.TIME_SPAN_DAILY; timeSpan <= LeaderboardVariant.TIME_SPAN_ALL_TIME; timeSpan++) {
			variants.add(new LeaderboardVariant(timeSpan, LeaderboardVariant.COLLECTION_PUBLIC));
			variants.add(new LeaderboardVariant(timeSpan, LeaderboardVariant.COLLECTION_SOCIAL));
		}
	}

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public ArrayList<LeaderboardVariant> getVariants() {
		return variants;
	}
}
