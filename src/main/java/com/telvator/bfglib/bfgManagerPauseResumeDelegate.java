package com.telvator.bfglib;

/**
 * Implemented by the game to pause and resume itself while the library's screens are up
 * (bfgManager.pauseApp / resumeApp).
 */
public interface bfgManagerPauseResumeDelegate
{
	void bfgManagerShouldPauseGame();

	void bfgManagerShouldResumeGame();
}
