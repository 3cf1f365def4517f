package com.syvano.core;

import android.content.Intent;

/**
 * An interface that offers two methods that can prevent a specific intent - or intent with a request
 * code - from being started.
 *
 * @see IntentBlocker#blocksIntent(Intent)
 * @see IntentBlocker#blocksIntentWithCode(Intent, int)
 */
public interface IntentBlocker {
  /**
   * Block a specific intent from being launched.
   *
   * @param intent - the intent to be blocked
   * @return true if the intent is blocked.
   * @see #blocksIntentWithCode(Intent, int)
   */
  boolean blocksIntent(Intent intent);

  /**
   * Block a specific intent from being launched with the given request code.
   *
   * @param intent      - the intent to be blocked
   * @param requestCode - the request code with which the intent is started
   * @return true if the intent is blocked.
   * @see #blocksIntent(Intent)
   */
  boolean blocksIntentWithCode(Intent intent, int requestCode);
}
