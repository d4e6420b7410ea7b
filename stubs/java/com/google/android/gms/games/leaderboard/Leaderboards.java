/*
 * Stand-in for Play Games' leaderboards service, in memory for the process. It keeps the signed-in
 * player's best score per leaderboard; a client that is not connected is answered
 * STATUS_CLIENT_RECONNECT_REQUIRED.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards {
	/** The stand-in signs in one player, with no account screen. */
	static final String PLAYER_DISPLAY_NAME = "Player";

	public interface LoadScoresResult extends Result {
		Leaderboard getLeaderboard();

		LeaderboardScoreBuffer getScores();
	}

	public interface SubmitScoreResult extends Result {
	}

	private final Map<String, Long> bestScores = new HashMap<String, Long>();

	private static Status status(GoogleApiClient client) {
		return new Status(client.isConnected() ? GamesStatusCodes.STATUS_OK
				: GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
	}

	public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client,
			String leaderboardId, long score) {
		final Status status = status(client);
		Long best = bestScores.get(leaderboardId);
		if (client.isConnected() && (best == null || score > best)) {
			bestScores.put(leaderboardId, score);
		}
		return new PendingResult<SubmitScoreResult>(new SubmitScoreResult() {
			@Override
			public Status getStatus() {
				return status;
			}
		});
	}

	/** The one player's score is the best of the leaderboard in every time span and collection. */
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client,
			String leaderboardId, int span, int leaderboardCollection, int maxResults,
			boolean forceReload) {
		final Status status = status(client);
		final Leaderboard leaderboard = client.isConnected() ? new Leaderboard(leaderboardId) : null;
		List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
		Long best = bestScores.get(leaderboardId);
		// Span, collection and forceReload are never read, so every time span gets the one
		// all-time best score; any maxResults above zero yields at most that one score, while Play
		// Games keeps separate daily and weekly scores.
		if (leaderboard != null && best != null && maxResults > 0) {
			scores.add(new LeaderboardScore(PLAYER_DISPLAY_NAME, best));
		}
		final LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(scores);
		return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public Leaderboard getLeaderboard() {
				return leaderboard;
			}

			@Override
			public LeaderboardScoreBuffer getScores() {
				return buffer;
			}
		});
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}
}
