/*
 * Stand-in for a Play Games leaderboard variant: one time span and collection of a leaderboard.
 */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
	public static final int TIME_SPAN_DAILY = 0;
	public static final int TIME_SPAN_WEEKLY = 1;
	public static final int TIME_SPAN_ALL_TIME = 2;
	public static final int COLLECTION_PUBLIC = 0;
	public static final int COLLECTION_SOCIAL = 1;

	private final int timeSpan;
	private final int collection;

	public LeaderboardVariant(int timeSpan, int collection) {
		this.timeSpan = timeSpan;
		this.collection = collection;
	}

	public int getTimeSpan() {
		return timeSpan;
	}

	public int getCollection() {
		return collection;
	}
}
