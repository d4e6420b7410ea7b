/*
 * Stand-in for a Play Games achievement.
 */
package com.google.android.gms.games.achievement;

public class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	private final String achievementId;
	private final int type;
	private final int totalSteps;
	private final int currentSteps;

	public Achievement(String achievementId, int type, int totalSteps, int currentSteps) {
		this.achievementId = achievementId;
		this.type = type;
		this.totalSteps = totalSteps;
		this.currentSteps = currentSteps;
	}

	public String getAchievementId() {
		return achievementId;
	}

	public int getType() {
		return type;
	}

	/**
	 * Any type returns steps here; Play Games throws unless incremental.
	 */
	public int getTotalSteps() {
		return totalSteps;
	}

	public int getCurrentSteps() {
		return currentSteps;
	}
}
