/*
 * Keeps one process-wide list of results view models through weak references, so that a single
 * `Filter` call reapplies filtering on every registered model that is still reachable.
 */
package net.wellevo.matchup.activities.adapters;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.helpers.WeakReferenceUtils;
import net.wellevo.matchup.viewmodels.ResultsViewModelBase;

public class ResultsViewModelsHolder {
	private List<WeakReference<ResultsViewModelBase<?>>> _items;

	protected ResultsViewModelsHolder()
	{
		_items = new ArrayList<WeakReference<ResultsViewModelBase<?>>>();
	}

	/**
	 * Holder-class idiom: the instance is created when `InstanceHolder` is first loaded, which the
	 * JVM does once.
	 */
	public static ResultsViewModelsHolder getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		public static ResultsViewModelsHolder instance = new ResultsViewModelsHolder();
	}

	public void Add(ResultsViewModelBase<?> viewModel)
	{
		_items.add(new WeakReference<ResultsViewModelBase<?>>(viewModel));
	}

	public void Filter()
	{
		// Iterates over an array copy, so an `Add` made during filtering does not break the loop;
		// cleared references are skipped but stay in the list.
		for (Object item : _items.toArray())
		{
			ResultsViewModelBase<?> viewModel = (ResultsViewModelBase<?>) WeakReferenceUtils.getReferenceValue((WeakReference<?>) item);
			if (viewModel != null)
			{
				viewModel.Filter();
			}
		}
	}
}
