/*
 * Hands out shared Player instances from a singleton cache keyed by player type. The nested
 * factory creates them on first request, and again whenever a cached one has been released.
 * getPlayer(type, index) picks an entry by index: a negative index means the first entry, and an
 * index past the end adds a new instance only when the type allows more, otherwise the last one is
 * reused. Reused players get looping turned off, while new ones keep the looping the factory set.
 */
package com.obnoro.tvbrowser.play.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public enum PlayerManager {
	INSTANCE;
	
	public static final int TYPE_SYSTEM_PLAYER = 0;
	public static final int DEFAULT_PLAYER = TYPE_SYSTEM_PLAYER;
	
	private SparseArray<List<Player>> mPlayers = null;

    public Player getDefaultPlayer() {
        return getPlayer(DEFAULT_PLAYER);
    }

    public Player getPlayer(int type) {
        return getPlayer(type, 0);
    }

    /**
     * The cache map is created on the first call.
     */
    public Player getPlayer(int type, int index) {
        if (mPlayers == null) {
            mPlayers = new SparseArray<List<Player>>();
        }

        Player player;
        List<Player> players = mPlayers.get(type);
        if (players == null) {
            players = new ArrayList<Player>();
            player = PlayerFactory.create(type);
            // An unknown type falls back to the default player. The empty list is not stored, so
            // the next request for that type tries creation again.
            if (player == null) {
                player = getDefaultPlayer();
            } else {
                players.add(player);
                mPlayers.put(type, players);
            }
        } else if (index < 0) {
            player = players.get(0);
            // A released instance is replaced in place by a fresh one, so callers never get back a
            // released player.
            player.setLooping(false);
            if (player.isReleased()) {
                player = PlayerFactory.create(type);
                players.set(0, player);
            }
        } else if (index < players.size()) {
            player = players.get(index);
            player.setLooping(false);
            if (player.isReleased()) {
                player = PlayerFactory.create(type);
                players.set(index, player);
            }
        } else {
            // For the system type, SystemMediaPlayer reports no multiple-instance support and a
            // maximum of 1, so a request for index 1 or above returns the existing single player.
            if (PlayerFactory.supportsMultipleInstances(type) &&
                    players.size() < PlayerFactory.getMaxInstances(type)) {
                player = PlayerFactory.create(type);
                players.add(player);
            } else {
                player = players.get(players.size() - 1);
                player.setLooping(false);
                if (player.isReleased()) {
                    player = PlayerFactory.create(type);
                    players.set(players.size() - 1, player);
                }
            }
        }
        return player;
    }

	private static class PlayerFactory {
		
		/**
		 * Returns null for any type other than TYPE_SYSTEM_PLAYER, and looping starts on for new
		 * system players.
		 */
		public static Player create(int type) {
			Player player = null;
			switch (type) {
			case TYPE_SYSTEM_PLAYER:
				player = new BasePlayer(new SystemMediaPlayer());
				player.setLooping(true);
				break;
            default:
                break;
			}
			return player;
		}

		/**
		 * Each query builds a temporary engine, reads the value from it and releases it again.
		 */
		public static boolean supportsMultipleInstances(int type) {
			boolean supports = false;
			switch (type) {
			case TYPE_SYSTEM_PLAYER:
				SystemMediaPlayer engine = new SystemMediaPlayer();
				supports = engine.supportsMultipleInstances();
				engine.release();
				break;
            default:
                break;
			}
			return supports;
		}

		public static int getMaxInstances(int type) {
			int max = 0;
			switch (type) {
			case TYPE_SYSTEM_PLAYER:
				SystemMediaPlayer engine = new SystemMediaPlayer();
				max = engine.getMaxInstances();
				engine.release();
				break;
            default:
                break;
			}
			return max;
		}
	}
}
