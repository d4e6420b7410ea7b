/*
 * Stand-in for a score on a Play Games leaderboard.
 */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScore {
	private final String scoreHolderDisplayName;
	private final long rawScore;

	/**
	 * Play Games' LeaderboardScore is an interface, not directly constructible.
	 */
	public LeaderboardScore(String scoreHolderDisplayName, long rawScore) {
		this.scoreHolderDisplayName = scoreHolderDisplayName;
		this.rawScore = rawScore;
	}

	public String getScoreHolderDisplayName() {
		return scoreHolderDisplayName;
	}

	public long getRawScore() {
		return rawScore;
	}
}
