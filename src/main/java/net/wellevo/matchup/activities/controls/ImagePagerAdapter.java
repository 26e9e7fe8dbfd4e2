/*
 * Pages through one user's images as full-size zoomable views. It keeps its own copy of the image
 * ids from the user's single-image view model. It listens for changes to the images property and,
 * on one, swaps the copy and rebuilds every page. When a page becomes primary it becomes the
 * pager's current view, has its scale reset, has nearby image view models initialised, and is
 * reported to the item change listener. dispose clears the listener and the pager and unregisters
 * from the view model.
 */
package net.wellevo.matchup.activities.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.caching.UserViewModelResolver;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.interfaces.IDisposable;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.SingleImageViewModel;

public class ImagePagerAdapter extends PagerAdapter implements PropertyChangeListener, IDisposable {

    /**
     * A private copy, so changes to the view model's list reach the pager only through a property
     * change. Count and page ids are read from this copy.
     */
    protected List<String> currentList = new ArrayList<String>();
    private ClickableGalleryViewPager _viewPager;

    public interface OnItemChangeListener {
        void onItemChange(int currentPosition);
    }

    protected OnItemChangeListener mOnItemChangeListener;
    private String _userId;

    public ImagePagerAdapter(Context context, String userId, ClickableGalleryViewPager viewPager) {

        _userId = userId;
        SingleImageViewModel _singleImageViewModel = UserViewModelResolver.getInstance().getUserViewModel(_userId).getSingleImageViewModel();

        // The listener is registered through a weak wrapper that holds this adapter and the view
        // model.
        _singleImageViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, _singleImageViewModel));
        List<String> images = _singleImageViewModel.getImages();
        // Null images give an empty list and a count of zero.
        this.currentList = images == null ? new ArrayList<String>() : new ArrayList<String>(images);
        _viewPager = viewPager;
    }

    private Handler.Callback onMatrixChangedListener;

    public Handler.Callback getOnMatrixChangedListener() {
        return onMatrixChangedListener;
    }

    public void setOnMatrixChangedListener(Handler.Callback onMatrixChangedListener) {
        this.onMatrixChangedListener = onMatrixChangedListener;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on each
        // notifyDataSetChanged, so a replaced list never leaves stale pages.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The object is the view returned by instantiateItem.
        ImageTouchImageView fileTouchImageView = (ImageTouchImageView) object;
        if (_viewPager != null && fileTouchImageView != null) {
            _viewPager.mCurrentView = fileTouchImageView.getImageView();
            _viewPager.mCurrentView.resetScale();
            // Covers from position - 1 up to but not including position + 1, clamped to the list.
            // Position 3 of 10 initialises items 2 and 3; position 0 initialises only item 0.
            for (int i = Math.max(0, position - 1); i < Math.min(position + 1, currentList.size()); i++) {
                ImageViewModelResolver.getInstance().getImageViewModel(_userId, currentList.get(i)).Init();
            }
            if (mOnItemChangeListener != null)
                mOnItemChangeListener.onItemChange(position);
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        ImageTouchImageView iv = new ImageTouchImageView(ContextProvider.getActivityContext());
        iv.setImageViewModel(ImageViewModelResolver.getInstance().getImageViewModel(_userId, currentList.get(position)));
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The matrix listener is copied when the page is created, so it must be set before pages
        // are built to reach them.
        iv.mImageView.setOnMatrixChangedListener(getOnMatrixChangedListener());

        collection.addView(iv, 0);
        return iv;
    }

    public void destroyItem(ViewGroup collection, int position, Object view) {
        ((ImageTouchImageView) view).mImageView.setOnMatrixChangedListener(null);
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return currentList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its own view, so equality identifies it.
        return view.equals(object);

    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returns no saved state, and restoreState ignores any it receives.
        return null;
    }

    public int getCurrentPosition() {
        // Valid only before dispose, which nulls the pager.
        return _viewPager.getCurrentItem();
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        mOnItemChangeListener = listener;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Only events for the images property trigger a refresh.
        if (propertyChangeEvent.getPropertyName() == "images") {
            SingleImageViewModel _singleImageViewModel = UserViewModelResolver.getInstance().getUserViewModel(_userId).getSingleImageViewModel();
            // A null list keeps the old copy but still notifies the pager.
            if (_singleImageViewModel.getImages() != null)
                currentList = new ArrayList<String>(_singleImageViewModel.getImages());
            notifyDataSetChanged();
        }
    }

    @Override
    public void dispose() {
        // Drops the listener and pager references, then unregisters from the user's single-image
        // view model.
        mOnItemChangeListener = null;
        _viewPager = null;
        SingleImageViewModel _singleImageViewModel = UserViewModelResolver.getInstance().getUserViewModel(_userId).getSingleImageViewModel();
        _singleImageViewModel.removePropertyChangeListener(this);
    }
}
