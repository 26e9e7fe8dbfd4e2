/*
 * Dialog listing blocked users in a pull-to-refresh grid backed by the shared block list view
 * model. When shown, it starts loading the list and sizes itself to 95% of the main frame. When
 * stopped, it resets the load task's state. A click reported by the adapter dismisses the dialog.
 */
package net.wellevo.matchup.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.wellevo.matchup.activities.adapters.BlockedUsersAdapter;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.pulltorefresh.PullToRefreshGridView;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class BlockListDialogFragment extends DialogFragmentBase {

	private boolean _animate = true;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Uses the block list animation while _animate is true; 0 means no window animation.
		dialog.getWindow().getAttributes().windowAnimations = _animate ? R.style.BlockListDialogAnimation
				: 0;

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// getDialog() is null when this fragment is embedded rather than shown as a dialog, so
		// loading and sizing are skipped then.
		if (getDialog() != null) {
			MainViewModel.getInstance().getBlockListViewModel().Init();

			View v = getActivity().getWindow().findViewById(R.id.main_frame);
			// Example: a 1080x1920 main frame gives a 1026x1824 dialog; the int cast drops any
			// fraction.
			int dialogWidth = (int) (v.getWidth() * 0.95);
			int dialogHeight = (int) (v.getHeight() * 0.95);
			
			getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
		}
	}

	@Override
	public void onStop() {
		// Resetting the init task's state here means the next onStart calls Init against a reset
		// task rather than a finished one.
		MainViewModel.getInstance().getBlockListViewModel().getInitTask()
				.getTaskState().reset();

		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_blocklistcontent, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		InitBlockList(view);
	}

	private void InitBlockList(View view){
		PullToRefreshGridView listview =  (PullToRefreshGridView)view.findViewById(R.id.matchup_block_list);
		
		// If the layout has no block list grid, nothing is bound and the dialog shows the layout
		// as inflated.
		if (listview != null){
			listview.getRefreshableView().setLoadingView(view.findViewById(R.id.matchup_block_list_loading_control));
			
			
			BlockedUsersAdapter adapter = new BlockedUsersAdapter(getActivity(), listview, MainViewModel.getInstance().getBlockListViewModel());
			
			 // Any click the adapter reports closes the dialog; dismissAllowingStateLoss also
			 // works after state has been saved.
			 adapter.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         dismissAllowingStateLoss();
                     }
                 });
			
			 listview.setAdapter(adapter);
		}
	}
}
