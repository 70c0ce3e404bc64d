/*
 * Plays sounds handed over as in-memory MP3 bytes through a fixed pool of 64 MediaPlayer slots,
 * each tagged with the integer handle native code uses to address it. init must run first: it
 * fills the pool and registers with native code. The static control methods (seek, pause, stop,
 * volume) act on the first slot whose handle matches. A slot is busy from acquisition until
 * resetPlayer marks it free, on completion, stop or load failure. A finished sound that is not
 * always-load has its handle passed back to native code through onAudioOver on the main thread.
 */
package com.jaltatec.engine;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AudioEngine 
{	
	private static final boolean DEBUG = false;
	private static final String TAG = "AudioEngine";
	/**
	 * Used only by MediaPlayerVolumeInfo.lazyExecute to run delayed volume changes; handleMessage
	 * adds nothing to the base Handler.
	 */
	public static Handler m_audioHandle = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
		}
	};

	/**
	 * m_isMute also silences sounds already playing; m_isMuteSoundEffect is read only when a sound
	 * starts, through isSoundMuted.
	 */
	public static boolean m_isMute = false;
	public static boolean m_isMuteSoundEffect = false;
	public static AudioEngine m_audioEngine = null;
	
	private static int MEDIA_PLAYER_POOL = 64;
	/**
	 * Entries stay null until initThis fills them, so every slot loop depends on init having run.
	 */
	public static CustomMediaPlayer [] m_soundMediaPlayers= new CustomMediaPlayer [MEDIA_PLAYER_POOL];
	/**
	 * Always-load slots are paused at the end so they stay prepared and keep their handle; other
	 * slots are freed and their handle reported.
	 */
	public static MediaPlayer.OnCompletionListener m_completeHandle = new MediaPlayer.OnCompletionListener() 
	{
		@Override
		public void onCompletion(MediaPlayer mp) 
		{
			for (int i = 0; i <  m_soundMediaPlayers.length; i++)
			{
				if (m_soundMediaPlayers[i] == mp)
				{
					CustomMediaPlayer cmp = (CustomMediaPlayer) mp;
					if (cmp.isAlwaysLoad())
					{
						mp.pause();
					}
					else
					{
						// The handle must be read before resetPlayer, which sets it to -1; -1
						// means no sound was assigned, so nothing is reported.
						int handleToStop = cmp.getSoundHandle();
						cmp.resetPlayer();
						if (handleToStop != -1)
						{
							// notify native code from the main thread
							final int handle = handleToStop;
							// The handle is copied into a final local so the anonymous Runnable
							// can capture it after the slot has been reset.
							GameUtils.runInMainThread(new Runnable(){

								@Override
								public void run() 
								{
									onAudioOver(handle);
								}
							});
						}
						DebugUtil.TraceWarning(TAG, "===== play over " + i + " " + handleToStop);
						
					}
					break;
				} 
			}
		}
	};

	public static void init()
	{
		// CustomMediaPlayer is an inner class, so the pool can only be built through an
		// AudioEngine instance; initJNI runs once the pool exists.
		m_audioEngine = new AudioEngine();
		m_audioEngine.initThis();
		AudioEngine.initJNI();
	}
	
	public void initThis()
	{
		for (int i = 0; i < m_soundMediaPlayers.length; i++)
		{
			m_soundMediaPlayers[i] = new CustomMediaPlayer();
		}
	}

	/**
	 * Takes the first free slot in index order and marks it busy. With all 64 busy, slot 0 is
	 * taken over: its bookkeeping is cleared, and its playback is stopped and reset.
	 */
	private CustomMediaPlayer getNextFreeMediaPlayer()
	{
		DebugUtil.TraceWarning(TAG,"getNextFreeMediaPlayer");
		for (int i=0;i<m_soundMediaPlayers.length;i++)
		{
			CustomMediaPlayer player = m_soundMediaPlayers[i];
			if (player.isFree())
			{
				player.setFree(false);
				return player;
			}
		}
		DebugUtil.TraceError(TAG,"MediaPlayerBuf not enough");
		CustomMediaPlayer player = m_soundMediaPlayers[0];
		player.resetPlayer();
		player.setFree(false);
		player.stop();
		player.reset();
		return player;
	}

	/**
	 * Defers a volume change by 200 ms and applies it only if the slot still holds the same sound.
	 */
	public static class MediaPlayerVolumeInfo
	{
		CustomMediaPlayer m_mediaPlayer;
		float m_volume;
		int m_soundHandle;
		public MediaPlayerVolumeInfo(CustomMediaPlayer mp, float volume)
		{
			DebugUtil.LogDebug(TAG, "construct MediaPlayerVolumeInfo " + volume);
			m_mediaPlayer = mp;
			m_volume = volume;
			// Snapshot of the handle: if setVolume(7, 0.5f) hits a slot that finishes and is
			// reused for handle 9 within 200 ms, the check in run fails and the new sound keeps
			// its own volume.
			m_soundHandle = mp.getSoundHandle();
		}
		public void lazyExecute()
		{
			DebugUtil.LogDebug(TAG, "MediaPlayerVolumeInfo execute");
			Runnable r = new Runnable() 
			{
			    public void run() 
			    {
			    	// Any exception thrown here is ignored, so the volume change is simply lost.
			    	try
			    	{
			    		DebugUtil.LogDebug(TAG, "MediaPlayerVolumeInfo Runnable");
			    		if (m_mediaPlayer.getSoundHandle() == m_soundHandle)
			    		{
			    			if (!m_mediaPlayer.isFree())
			    			{
			    				m_mediaPlayer.setVolume(m_volume, m_volume);
			    			}
			    		}
			    	}
			    	catch (Exception e)
			    	{
			    		
			    	}
			    }
			};
			m_audioHandle.postDelayed(r, 200);
		}
	}
	
	/**
	 * Bytes go through a cache-dir temp file because setDataSource takes a file descriptor. The
	 * file is deleted once opened; the stream stays open in m_fileIn, until the slot plays another
	 * sound, so seekToPos can reopen the same bytes at a byte offset. A sound that fails to load
	 * ends at once: its slot is freed and native code is told.
	 */
	public void playSoundFromBufferInternal(byte[] mp3SoundByteArray, int handle,int soundID, boolean alwaysLoad, float volume)
	{
		DebugUtil.TraceWarning(TAG,"playSoundFromBufferInternal " + handle +","+soundID+",isMute:"+m_isMute);
		CustomMediaPlayer player = null;
		try
		{
			// An exception this early, before a slot is taken, reaches the catch with player still
			// null, so no slot is touched.
			File tempMp3 = File.createTempFile("tmep", "mp3", MainActivity.getInstance().getCacheDir());
			FileOutputStream fos = new FileOutputStream(tempMp3);
			fos.write(mp3SoundByteArray);
			fos.close();

			FileInputStream fis = new FileInputStream(tempMp3);
			tempMp3.delete();

			player = getNextFreeMediaPlayer();

			// This is the framework reset, not resetPlayer, so the busy flag set by
			// getNextFreeMediaPlayer stays while the player returns to idle for setDataSource.
			player.reset();
			if (player.m_fileIn != null)
			{
				player.m_fileIn.close();
			}
			player.m_fileIn = fis;
			player.setDataSource(fis.getFD());
			player.setSoundHandle(handle);
			player.setOnCompletionListener(m_completeHandle);
			player.setAlwaysLoad(alwaysLoad);
			// soundID is passed but isSoundMuted ignores it; either mute flag starts the sound
			// silent.
			if (isSoundMuted(soundID))
			{
				player.setVolume(0.0f, 0.0f);
			}
			else
			{
				player.setVolume(volume, volume);
			}
			player.prepare();
			player.start();
			
			player.m_fileSize = mp3SoundByteArray.length;
		}
		catch (Exception e)
		{
			DebugUtil.TraceError(TAG, "playSoundFromBufferInternal error " + e.toString());
			if (player != null)
			{
				// The failure may come before setSoundHandle, so the handle is set here for the
				// listener to report. alwaysLoad is forced false so the listener frees the slot
				// instead of pausing it.
				player.setSoundHandle(handle);
				player.setAlwaysLoad(false);
				m_completeHandle.onCompletion(player);
			}
		}
	}
	
	/**
	 * time goes to MediaPlayer.seekTo, which takes milliseconds. A dead-player error is only
	 * logged; the seek and start still run.
	 */
	public static void seekToTime(int handle, int time)
	{
		DebugUtil.LogDebug(TAG, "seekToTime," + handle + "," + time);
		for (int i = 0; i < MEDIA_PLAYER_POOL; i++)
		{
			CustomMediaPlayer player = m_soundMediaPlayers[i];
			if (player.getSoundHandle() == handle)
			{
				if (player.isFree() && !player.isAlwaysLoad())
				{
					DebugUtil.TraceError(TAG, "seekToTime error, try seek to a dead player " + handle);
				}
				player.seekTo(time);
				player.start();
				break;
			}
		}
	}

	/**
	 * Restarts the sound from a byte offset by re-reading the slot's open stream. For example,
	 * with m_fileSize 48000 and pos 12000, the player gets 36000 bytes starting at offset 12000.
	 */
	public static void seekToPos(int handle, int pos)
	{
		DebugUtil.LogDebug(TAG, "seekToPos," + handle + "," + pos);
		for (int i=0; i<MEDIA_PLAYER_POOL; i++)
		{
			CustomMediaPlayer player = m_soundMediaPlayers[i];
			if (player.getSoundHandle() != handle)
			{
				continue;
			}
			if (player.isFree() && !player.isAlwaysLoad())
			{
				DebugUtil.TraceError(TAG, "seekToPos error, try seek to a dead player " + handle);
			}
			try
			{
				DebugUtil.LogDebug(TAG, "seekToPos," + player.m_fileSize);
				// Framework reset, not resetPlayer, so the handle, flags and m_fileSize survive
				// the reload.
				player.reset();
				player.setDataSource(player.m_fileIn.getFD(), pos, player.m_fileSize - pos);
				player.prepare();
				player.start();
			}
			catch (Exception e)
			{
				DebugUtil.TraceError(TAG,"seekToPos error " + e.toString());
			}
			break;
		}
	}
	
	public static boolean isSoundMuted(int soundID)
	{
		return m_isMute || m_isMuteSoundEffect;
	}
	/**
	 * Affects only sounds started afterwards; volumes of sounds already playing are not changed.
	 */
	public static void muteAllSoundEffect()
	{
		DebugUtil.LogDebug(TAG,"muteAllSoundEffect in java");
		m_isMuteSoundEffect = true;
	}
	public static void unMuteAllSoundEffect()
	{
		DebugUtil.LogDebug(TAG,"unMuteAllSoundEffect in java");
		m_isMuteSoundEffect = false;
	}
	
	/**
	 * The null check skips the loop before init, while the pool entries are still null.
	 */
	public static void muteAll()
	{
		DebugUtil.LogDebug(TAG,"muteAll in java");
		m_isMute = true;

		if (m_audioEngine != null)
		{
			for (int i = 0; i < MEDIA_PLAYER_POOL; i++)
			{
				if (!m_soundMediaPlayers[i].isFree() || m_soundMediaPlayers[i].isAlwaysLoad())
				{
					m_soundMediaPlayers[i].setVolume(0.0f, 0.0f);
				}
			}
		}
	}

	/**
	 * Restores busy slots to full volume 1.0, not to the volume each one was started with.
	 */
	public static void unMuteAll()
	{
		DebugUtil.LogDebug(TAG,"unMuteAll");
		m_isMute = false;
		for (int i = 0; i < MEDIA_PLAYER_POOL; i++)
		{
			if (!m_soundMediaPlayers[i].isFree() || m_soundMediaPlayers[i].isAlwaysLoad())
			{
				m_soundMediaPlayers[i].setVolume(1.0f, 1.0f);
			}
		}
	}
	
	public static void playSoundFromBuffer(byte[] mp3SoundByteArray, int handle, int soundID, boolean alwaysLoad, float volume)
	{
		DebugUtil.LogDebug(TAG, "playSoundFromBuffer," + handle + "," + soundID + alwaysLoad + "," + volume);
		m_audioEngine.playSoundFromBufferInternal(mp3SoundByteArray, handle, soundID, alwaysLoad, volume);
	}

	/**
	 * Frees every slot, always-load ones included, and reports nothing to native code; each slot's
	 * m_fileIn stays open until the slot is reused.
	 */
	public static void stopAllSounds()
	{
		DebugUtil.TraceWarning(TAG,"stopAllSounds ");
		for (int i=0; i<MEDIA_PLAYER_POOL; i++)
		{
			m_soundMediaPlayers[i].stop();
			m_soundMediaPlayers[i].resetPlayer();
		}
	}
	public static void pauseAllSounds()
	{
		DebugUtil.TraceWarning(TAG,"pauseAllSounds ");
		for (int i = 0; i < MEDIA_PLAYER_POOL; i++)
		{
			if (!m_soundMediaPlayers[i].isFree() || m_soundMediaPlayers[i].isAlwaysLoad())
			{	
				m_soundMediaPlayers[i].pause();
			}		
		}
	}
	public  static void resumeAllSounds()
	{
		DebugUtil.TraceWarning(TAG,"resumeAllSounds ");
		for (int i=0; i<MEDIA_PLAYER_POOL; i++)
		{
			if (!m_soundMediaPlayers[i].isFree() || m_soundMediaPlayers[i].isAlwaysLoad())
			{	
				m_soundMediaPlayers[i].start();
			}		
		}
	}
	/**
	 * Frees the slot directly; the completion listener is not involved, so onAudioOver is not
	 * sent.
	 */
	public  static void stopSound(int handle)
	{
		for (int i=0; i<MEDIA_PLAYER_POOL; i++)
		{
			if (m_soundMediaPlayers[i].getSoundHandle()== handle)
			{
				if (m_soundMediaPlayers[i].isFree())
				{
					DebugUtil.TraceError(TAG,"stopSound error, try to stop a dead player "+ handle);
				}
				m_soundMediaPlayers[i].stop();
				m_soundMediaPlayers[i].resetPlayer();
				DebugUtil.TraceWarning(TAG,"stopSound ok " + i);
				break;
			}
		}
	}
	public  static void pauseSound(int handle)
	{
		for (int i = 0; i < MEDIA_PLAYER_POOL; i++)
		{
			if (m_soundMediaPlayers[i].getSoundHandle() == handle)
			{
				if (m_soundMediaPlayers[i].isFree())
				{
					DebugUtil.TraceError(TAG,"pauseSound error, try to pause a dead player "+ handle);
				}
				// The isPlaying check leaves an already paused or finished player alone.
				if (m_soundMediaPlayers[i].isPlaying())
				{
					m_soundMediaPlayers[i].pause();
				}
				break;
			}
		}
	}
	/**
	 * The volume is applied after 200 ms through MediaPlayerVolumeInfo, not at once.
	 */
	public static void setVolume(int handle, float volume)
	{
		for (int i = 0; i < MEDIA_PLAYER_POOL; i++)
		{
			if (m_soundMediaPlayers[i].getSoundHandle() == handle)
			{
				new MediaPlayerVolumeInfo(m_soundMediaPlayers[i], volume).lazyExecute();
				break;
			}
		}
	}
	public  static void resumeSound(int handle)
	{
		for (int i=0; i<MEDIA_PLAYER_POOL; i++)
		{
			if (m_soundMediaPlayers[i].getSoundHandle()== handle)
			{
				if (m_soundMediaPlayers[i].isFree())
				{
					DebugUtil.TraceError(TAG,"resumeSound error, try to resume a dead player "+ handle);
				}
				m_soundMediaPlayers[i].start();
				break;
			}
		}
	}
	/**
	 * releaseJNI is queued on the GL view's event queue, while the players are released at once on
	 * the calling thread; released players cannot play again.
	 */
	public static void purge()
	{
		MainActivity.getInstance().getGLView().queueEvent(new Runnable() 
		{ public void run()
		  {
			AudioEngine.releaseJNI();
		  }
		});
		
		if (m_audioEngine != null)
		{
			for (int i=0;i< MEDIA_PLAYER_POOL;i++)
			{
				CustomMediaPlayer player =m_soundMediaPlayers[i];
				player.release();
			}
		}			
	}
	
	/**
	 * Adds slot bookkeeping to MediaPlayer. Only resetPlayer returns a slot to the free state, and
	 * it leaves the MediaPlayer itself and m_fileIn untouched.
	 */
	public class CustomMediaPlayer extends MediaPlayer
	{
		private boolean m_alwaysLoad = false;
		private boolean m_isFree = true;
		/**
		 * -1 marks a slot with no sound.
		 */
		private int m_soundHandle = -1;
		/**
		 * Byte length of the loaded MP3, or -1 when unset; seekToPos subtracts the offset from it.
		 */
		public long m_fileSize = -1;
		
		public void setAlwaysLoad(boolean isAlwaysLoad)
		{
			m_alwaysLoad = isAlwaysLoad;
		}
		public boolean isAlwaysLoad()
		{
			return m_alwaysLoad;
		}
		public boolean isFree()
		{
			return m_isFree;
		}
		public void setFree(boolean isFree)
		{
			m_isFree = isFree;
		}
		public int getSoundHandle()
		{
			return m_soundHandle;
		}
		public void setSoundHandle(int handle)
		{
			m_soundHandle = handle;
		}
		
		public void resetPlayer()
		{
			m_soundHandle = -1;
			m_alwaysLoad = false;
			m_isFree = true;
			m_fileSize = -1;
		}
		
		public FileInputStream m_fileIn;
		
	}
	/**
	 * Native callback that receives the handle of a finished or failed sound.
	 */
	private static native void onAudioOver(int handle);
	private static native void initJNI();
	private static native void releaseJNI();
}
