/*
 * Shared checked-change listener for three screens: kind picks the branch. Kind 0 enables a Button
 * and sets its alpha; kind 1 calls EmailLoginActivity's updateLoginButton; any other kind calls
 * MobileLoginActivity's updateLoginButtonState. A target of the wrong class throws
 * ClassCastException on the first change.
 */
package app.injection;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.valvivio.novuto.EmailLoginActivity;
import com.valvivio.novuto.MobileLoginActivity;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
   public final KeyEvent.Callback target;
   public CheckedChangeListener(KeyEvent.Callback target, int kind) {
      this.kind = kind;
      this.target = target;
   }
   @Override
   public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      switch(this.kind) {
      case 0:
         // 勾选后才可点击按钮，未勾选时半透明显示
         View button = (Button)this.target;
         button.setEnabled(isChecked);
         button.setAlpha(isChecked ? 1.0F : 0.5F);
         break;
      case 1:
         ((EmailLoginActivity)this.target).updateLoginButton();
         break;
      default:
         ((MobileLoginActivity)this.target).updateLoginButtonState();
         break;
      }
   }

   public final int kind;
}
