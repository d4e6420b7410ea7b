/*
 * Stand-in for Play Games' achievements service, in memory for the process. Unlocks and steps
 * are recorded and loads answer the recorded achievements; a client that is not connected is
 * answered STATUS_CLIENT_RECONNECT_REQUIRED.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Achievements {
	public interface LoadAchievementsResult extends Result {
		AchievementBuffer getAchievements();
	}

	public interface UpdateAchievementResult extends Result {
	}

	private final Map<String, Achievement> recorded = new LinkedHashMap<String, Achievement>();

	private static Status status(GoogleApiClient client) {
		return new Status(client.isConnected() ? GamesStatusCodes.STATUS_OK
				: GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
	}

	/**
	 * forceReload is ignored; every load answers from this process's record.
	 */
	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		final Status status = status(client);
		final AchievementBuffer buffer = new AchievementBuffer(
				new ArrayList<Achievement>(recorded.values()));
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public AchievementBuffer getAchievements() {
				return buffer;
			}
		});
	}

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
		// Any recorded entry is replaced by a standard one with 0 steps, whatever its type was;
		// Play Games keeps each achievement's defined type.
		return update(client, new Achievement(id, Achievement.TYPE_STANDARD, 0, 0));
	}

	public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client,
			String id, int numSteps) {
		// The steps replace any recorded count, even a larger one; Play Games keeps the larger.
		return update(client, new Achievement(id, Achievement.TYPE_INCREMENTAL, 0, numSteps));
	}

	private PendingResult<UpdateAchievementResult> update(GoogleApiClient client,
			Achievement achievement) {
		final Status status = status(client);
		if (client.isConnected()) {
			recorded.put(achievement.getAchievementId(), achievement);
		}
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
			@Override
			public Status getStatus() {
				return status;
			}
		});
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}
}
