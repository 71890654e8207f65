package app.injection;

import android.view.View;
import android.widget.CheckBox;

import androidx.lifecycle.ViewModelKt;

import com.valvivio.novuto.guide.MinorProtectionActivity;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class AgeConsentClickListener implements View.OnClickListener {
   @Override
   public final void onClick(View v) {
      // While the checkbox is unchecked, a tap changes no state and shows no error.
      if (this.checkBox.isChecked()) {
         ProfileViewModel viewModel = (ProfileViewModel) activity.viewModelLazy.getValue();
         MutableStateFlow<UiState> uiState = viewModel.getUiState();
         // 年满 12 周岁才提交，正在提交时忽略重复点击
         if (age >= 12) {
            // LoadingState is set before the submission is launched, so a second tap during
            // submission sees it and does nothing.
            if (!(uiState.getValue() instanceof LoadingState)) {
               uiState.setValue(LoadingState.INSTANCE);
               CoroutineScope scope = ViewModelKt.getViewModelScope(viewModel);
               // SaveRiderProfile takes them as (age, gender, nickname, height, weight).
               BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SaveRiderProfile(age, idNumber, realName, birthMonth, birthYear, viewModel));
            }
         } else {
            // The check uses the age passed to the constructor; it is not recomputed from
            // birthYear or birthMonth. An ErrorState is set and nothing is submitted.
            ErrorState error = new ErrorState("\u672a\u6ee1 12 \u5468\u5c81\u4e0d\u80fd\u4f7f\u7528\u672c\u5e94\u7528");
            uiState.setValue(error);
         }
      }
   }
   /**
    * All inputs are copied once at construction. Text edited after the listener is created is not
    * seen. MinorProtectionActivity passes the guide's answers in these places: nickname as
    * realName, gender as idNumber, weight as birthYear and height as birthMonth.
    */
   public AgeConsentClickListener(CheckBox checkBox, MinorProtectionActivity activity, String realName, String idNumber, int birthYear, int birthMonth, int age) {
      this.checkBox = checkBox;
      this.activity = activity;
      this.realName = realName;
      this.idNumber = idNumber;
      this.birthYear = birthYear;
      this.birthMonth = birthMonth;
      this.age = age;
   }

   public final CheckBox checkBox;
   public final MinorProtectionActivity activity;
   public final String realName;

   public final String idNumber;

   public final int birthYear;

   public final int birthMonth;

   public final int age;
}
