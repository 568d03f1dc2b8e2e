/*
 * Waits for a hidden eight-step up, up, down, down, left, left, right, right sequence, entered
 * either by taps in screen regions or by D-pad keys, and on completion returns RESULT_OK to the
 * caller and closes. Both input paths advance the one shiftNum, so taps and keys can be mixed
 * within a single sequence. Any input that does not fit the next step resets progress to 0.
 */
package com.pelvolio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.pelvolio.R;
import com.pelvolio.util.Log;

public class RescueActivity extends BasicTransNavActivity {

  private GestureDetector gestureDetector;

  // Progress through the hidden up, up, down, down, left, left, right, right sequence
  private int shiftNum = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_rescue);

    // The detector only sees events forwarded from onTouchEvent.
    gestureDetector = new GestureDetector(this, new GestureListener());
  }


  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      float x = e.getX();
      float y = e.getY();

      // The screen is split into a 3x3 grid: at 1920x1080, w1 is 640 and h1 is 360. Top-middle is
      // up, bottom-middle down, middle-left left and middle-right right. Corners, the centre and
      // exact boundaries reset progress.
      int w1 = getWindow().getDecorView().getWidth() / 3;
      int h1 = getWindow().getDecorView().getHeight() / 3;

      if (y < h1 && x > w1 && x < w1 * 2) {
        if (shiftNum == 0) {
          // Each accepted step turns one more hex digit to f, so 0xfffffff0 means seven steps are
          // done.
          shiftNum = 0xf0000000;
        } else if (shiftNum == 0xf0000000) {
          shiftNum = 0xff000000;
        } else {
          shiftNum = 0x00;
        }
      } else if (y > h1 * 2 && x > w1 && x < w1 * 2) {
        if (shiftNum == 0xff000000) {
          shiftNum = 0xfff00000;
        } else if (shiftNum == 0xfff00000) {
          shiftNum = 0xffff0000;
        } else {
          shiftNum = 0x00;
        }
      } else if (y > h1 && y < h1 * 2 && x < w1) {
        if (shiftNum == 0xffff0000) {
          shiftNum = 0xfffff000;
        } else if (shiftNum == 0xfffff000) {
          shiftNum = 0xffffff00;
        } else {
          shiftNum = 0x00;
        }
      } else if (y > h1 && y < h1 * 2 && x > w1 * 2) {
        if (shiftNum == 0xffffff00) {
          shiftNum = 0xfffffff0;
        } else if (shiftNum == 0xfffffff0) {
          // The eighth step resets progress and returns OK with an empty Intent, which passes
          // LoginActivity's data check.
          shiftNum = 0x00;
          Intent intent = new Intent();
          setResult(RESULT_OK, intent);
          finish();
        } else {
          shiftNum = 0x00;
        }
      } else {
        shiftNum = 0x00;
      }

      Log.i("shiftNum " + shiftNum);
      return false;
    }
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent e) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP: {
        // The key path uses the same states as the tap path.
        switch (shiftNum) {
          case 0:
            shiftNum = 0xf0000000;
            break;
          case 0xf0000000:
            shiftNum = 0xff000000;
            break;
          default:
            shiftNum = 0x00;
        }
      }
      break;
      case KeyEvent.KEYCODE_DPAD_DOWN: {
        switch (shiftNum) {
          case 0xff000000:
            shiftNum = 0xfff00000;
            break;
          case 0xfff00000:
            shiftNum = 0xffff0000;
            break;
          default:
            shiftNum = 0x00;
        }
      }
      break;
      case KeyEvent.KEYCODE_DPAD_LEFT: {
        switch (shiftNum) {
          case 0xffff0000:
            shiftNum = 0xfffff000;
            break;
          case 0xfffff000:
            shiftNum = 0xffffff00;
            break;
          default:
            shiftNum = 0x00;
        }
      }
      break;
      case KeyEvent.KEYCODE_DPAD_RIGHT: {
        switch (shiftNum) {
          case 0xffffff00:
            shiftNum = 0xfffffff0;
            break;
          case 0xfffffff0:
            shiftNum = 0x00;
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
            break;
          default:
            shiftNum = 0x00;
        }
      }
      break;
      default:
        // Any other key, including centre or back, resets progress.
        shiftNum = 0x00;
    }
    Log.i("shiftNum " + shiftNum);
    // The key still goes to the superclass, so back and other keys keep their normal effect.
    return super.onKeyDown(keyCode, e);
  }


  @Override
  public boolean onTouchEvent(MotionEvent event) {
    gestureDetector.onTouchEvent(event);
    // Returning false means every event reaches the detector, but the touch is not claimed as
    // handled.
    return false;
  }
}
