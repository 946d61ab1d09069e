/*
 * Requires the hosting activity to implement FragmentStateCallback and keeps it in stateCallback
 * from onAttach, so subclasses can report to it; any other host makes attaching throw a
 * ClassCastException naming the activity's class.
 */
package acr.browser.lightning.avd.ui.fragments;

import acr.browser.lightning.avd.ui.interfaces.FragmentStateCallback;

import android.content.Context;

import androidx.fragment.app.Fragment;

abstract class BaseFragment extends Fragment {
  public FragmentStateCallback stateCallback;

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    try {
      stateCallback = (FragmentStateCallback) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(
          getActivity().getClass().getName() + " must implement " + FragmentStateCallback.class.getName());
    }
  }
}
