/*
 * Plays background music and sound effects. Looping music uses one MediaPlayer at a time, while
 * short effects are preloaded into a SoundPool and played by their position in the effect list.
 * musicMuted and effectsMuted gate playMusic and playEffect. pauseMusic also tears down the
 * current player, while pauseSounds only sets its flag. The volumes are static, so every instance
 * shares them.
 */
package com.gs.zidan;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public final class SoundManager {
	private MediaPlayer musicPlayer;
	private SoundPool soundPool;
	private int[] soundIds;
	private GameView gameView;
	/**
	 * playingIndex and musicIndex both take the last index passed to playMusic while music is
	 * unmuted. musicIndex starts at -1, meaning none yet.
	 */
	public int playingIndex;
	public int musicIndex = -1;
	public boolean musicMuted;
	public boolean effectsMuted;
	public static float musicVolume;
	public static float effectVolume;

	static {
		musicVolume = 9.5f;
		effectVolume = 4.5f;
	}

	public SoundManager(GameView view) {
		int[] effectResIds = new int[] { R.raw.q0, R.raw.q1, R.raw.q2,
				R.raw.q3, R.raw.q4, R.raw.q5, R.raw.q6, R.raw.q7, R.raw.q8,
				R.raw.q9, R.raw.q10, R.raw.q11, R.raw.q12, R.raw.q13,
				R.raw.q14, R.raw.q15, R.raw.shibai, R.raw.xuanzhong,
				R.raw.bingsi, R.raw.jbaozha, R.raw.quanmie, R.raw.wusheng,
				R.raw.hong, R.raw.qiangshang, R.raw.tanda, R.raw.qida,
				R.raw.qiuxin, R.raw.siwbaozha, R.raw.win, R.raw.jinman,
				R.raw.anjian, R.raw.shengji };
		int i;
		this.gameView = view;
		// soundIds[i] holds the pool id for effectResIds[i], so playEffect's index is the position
		// in the list above, 0 to 31.
		this.soundIds = new int[effectResIds.length];
		this.musicMuted = false;
		this.effectsMuted = false;
		// At most eight effects sound at once. They play on the music stream, so the media
		// volume keys control effects too.
		this.soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 100);
		// 预加载全部音效
		i = 0;
		while (i < effectResIds.length) {
			this.soundIds[i] = this.soundPool.load(
					this.gameView.getContext(), effectResIds[i], 1);
			++i;
		}

	}

	/**
	 * index picks from the ten tracks in sounds (0 to 9); -1 means no music. The previous player
	 * is released before a new one is created so two tracks never overlap.
	 */
	public final void playMusic(int index) {
		int[] sounds = { R.raw.g0, R.raw.g1, R.raw.g2 ,R.raw.g3, R.raw.g4, R.raw.g5, R.raw.g6, R.raw.g7, R.raw.a0, R.raw.bosbei };
	
		if (!(this.musicMuted) && index != -1) {
			this.musicIndex = index;
			try {
				if (this.musicPlayer != null) {
					this.musicPlayer.release();
				}
				this.musicPlayer = MediaPlayer.create(this.gameView.getContext(),
						sounds[this.musicIndex]);
				this.musicPlayer.setLooping(true);
				this.musicPlayer.setVolume(musicVolume, musicVolume);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			this.playingIndex = index;
			try {

				this.musicPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public final void pauseMusic(boolean on) {
		this.musicMuted = on;
		// Muting stops and releases the player and nulls it, so the next playMusic builds a fresh
		// one. Unmuting plays nothing until playMusic is called again.
		if (this.musicMuted && this.musicPlayer != null) {
			try {
				this.musicPlayer.stop();
				this.musicPlayer.release();
				this.musicPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void playEffect(int index) {
		int priority = 1;
		if (!(this.effectsMuted) && index != -1) {
			try {
				// Plays at priority 1, with no loop (0) and normal rate 1f, and both channels at
				// effectVolume.
				this.soundPool.play(this.soundIds[index], effectVolume,
						effectVolume, priority, 0, 1f);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	public final void pauseSounds(boolean muted) {
		// This only gates future playEffect calls; effects already playing continue.
		this.effectsMuted = muted;
	}
}
