/*
 * Base for views that bind their subviews to named properties of a view model stored in the
 * R.id.datacontext tag. Construction inflates the layout and calls setView, which adds it and
 * calls Bind so that subclasses register BindProperty entries keyed by property name. setViewModel
 * stores a new model, listens to it through a WeakPropertyChangeListener, and then either
 * refreshes every binding or runs Init and Reset; later change events go through propertyChange to
 * UpdateProperty. Cancel and dispose remove the subscription and stop the tasks in initTasks.
 */
package net.wellevo.matchup.common;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;

import net.wellevo.matchup.R;
import net.wellevo.matchup.http.apache.Task;
import net.wellevo.matchup.interfaces.IDisposable;
import net.wellevo.matchup.libs.multichoiceadapter.CheckableFrameLayout;
import net.wellevo.matchup.viewmodels.ViewModelBase;

public abstract class BindableViewBase<TViewModel extends ViewModelBase> extends CheckableFrameLayout implements PropertyChangeListener, IDisposable {

	public BindableViewBase(Context context, int itemId) {
		super(context);		

		// The layout is inflated without attaching so that setView can add it with its own layout
		// params; a failure is only logged, which leaves the view empty.
		try{
			View v = LayoutInflater.from(context).inflate(itemId, this, false);
			setView(v);
		} catch (Exception ex) {
			Log.e("BindableViewBase", this.getClass().toString(), ex);
		}
	}

	/**
	 * Tasks started by bindings; Cancel cancels each one and then clears the list.
	 */
	protected List<Task> initTasks = new ArrayList<Task>();	

	public TViewModel getViewModel() {
		return (TViewModel) getTag(R.id.datacontext);
	}

	@SuppressWarnings("unchecked")
	public void setViewModel(TViewModel viewModel) {
		try {
			// Nothing happens when an equal model is set again; otherwise the previous model's
			// listener and tasks are dropped first.
			if (!viewModel.equals(getViewModel())) {				
				if (getTag(R.id.datacontext) != null)				
					Cancel();
				
				if (viewModel != null) {
					setTag(R.id.datacontext, viewModel);
					TViewModel vmBase = ((TViewModel)viewModel);
					vmBase.addPropertyChangeListener(new WeakPropertyChangeListener(this, vmBase));
	
					// Already-initialized state is just redrawn; otherwise Init runs and Reset
					// fills the views.
					if (isInitialized())
						UpdateAllProperties();
					else {
						Init();
						Reset();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected Parcelable onSaveInstanceState() {
		Parcelable state = super.onSaveInstanceState();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}

	protected void Cancel() {
		ViewModelBase vmBase = ((ViewModelBase) getTag(R.id.datacontext));
		if (vmBase != null)
			vmBase.removePropertyChangeListener(this);
		
		// Each cancel is guarded so that one failing task does not stop the rest.
		for (Task initTask : initTasks) {
			try {
				initTask.cancel();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		initTasks.clear();
	}
	
	public abstract boolean isInitialized();

	// You should override this if you intend to do a init
	// This only gets invoked IF, and only IF, you haven't initialized it within this lifecycle.
	protected void Init() {
	}

	public void setView(View view) {
		// Any earlier child is replaced, but BindProperty appends to the map, so each setView call
		// adds its bindings alongside those already registered.
		this.removeAllViews();

		addView(view, getItemLayoutParams());
		Bind();
	}

	protected LayoutParams getItemLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public abstract void Bind();

	public void BindProperty(int TViewId, String prop, BindingEventListener listener) {
		// findViewById may return null; UpdateProperty then logs a message and skips that binding.
		View subView = findViewById(TViewId);
		BindingModel model = new BindingModel();
		model.View = subView;
		model.Listener = listener;
		model.Property = prop;

		ArrayList<BindingModel> list;
		if (!_bindingModelList.containsKey(model.Property)) {
			_bindingModelList.put(model.Property, (list = new ArrayList<BindingModel>()));
		} else
			list = _bindingModelList.get(model.Property);
		list.add(model);
	}

	HashMap<String, ArrayList<BindingModel>> _bindingModelList = new HashMap<String, ArrayList<BindingModel>>();

	protected void UpdateAllProperties() {		
		// Passes null as the value to every binding, in HashMap order, which is not fixed;
		// listener exceptions are printed and the loop continues.
		for (List<BindingModel> listOfModels : _bindingModelList.values() ) {
			for (BindingModel model : listOfModels) {
				try{
					model.Listener.UpdateView(model.View, null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}		
	}

	public void UpdateProperty(String prop) {
		UpdateProperty(prop, null);
	}

	public void UpdateProperty(String prop, Object val) {
		if (_bindingModelList != null && _bindingModelList.containsKey(prop)) {
			ArrayList<BindingModel> modelList = _bindingModelList.get(prop);

			for (BindingModel model : modelList) {
				if (model == null || model.Property != prop)
					continue;
				
				if (model.View == null) {
					Log.i(getClass().getSimpleName(), "model.View is null, Property=" + model.Property);
					continue;
				}

				try {
					model.Listener.UpdateView(model.View, val);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The event's property name selects the bindings, and its new value is handed to each
	 * listener.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		String prop = event.getPropertyName();
		UpdateProperty(prop, event.getNewValue());
	}

	class BindingModel {
		public String Property;
		public View View;
		public BindingEventListener Listener;
	}

	protected abstract void Reset();

	/**
	 * The default UpdateView does nothing; bindings override it in anonymous subclasses.
	 */
	public class BindingEventListener implements EventListener {
		public void UpdateView(View view, Object val) {
		};
	}

	@Override
	public void dispose() {
		Cancel();
		this.removeAllViews();		
		if (getTag(R.id.datacontext) != null)
			setTag(R.id.datacontext, null);
		
		// Clearing each binding's fields drops the references to views and listeners, which hold
		// this view through their enclosing instance.
		if (_bindingModelList != null) {
			for (List<BindingModel> listOfModels : _bindingModelList.values()) {
				for (BindingModel model : listOfModels) {			
					model.Property = null;
					model.Listener = null;
					model.View = null;
				}
			}
			
			_bindingModelList.clear();
		}
	}
}
