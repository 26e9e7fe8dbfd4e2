/*
 * Binds an edit-profile layout in both directions to the shared EditProfileViewModel held by
 * MainViewModel. AttachLogic must run first with the root view. It fills the fields from the view
 * model, installs watchers that push edits back, wires the photo and save buttons, and registers
 * this helper for property changes. propertyChange then copies view-model changes into the
 * widgets, comparing text first so identical text is not set again, which would fire the watchers
 * and reset the cursor. onDismiss clears the nickname, description, main image and busy flag on
 * the shared view model.
 */
package net.wellevo.matchup.activities.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;

import net.wellevo.matchup.analytics.AnalyticsAgent;
import net.wellevo.matchup.caching.ImageViewModelResolver;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.fragments.DatePickerFragment;
import net.wellevo.matchup.helpers.ImageHelper;
import net.wellevo.matchup.helpers.ViewEnablerHelper;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.EditProfileViewModel;
import net.wellevo.matchup.viewmodels.ImageViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class EditProfileHelper implements PropertyChangeListener
{

    /**
     * Every findViewById in this class goes through this view, so AttachLogic must set it before
     * InitMainImage, UpdateNextButton or propertyChange run.
     */
    private View rootView;

    public View getRootView() {
        return rootView;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }



    public void AttachLogic(View v)
    {


        setRootView(v);


        final EditProfileViewModel editProfileViewModel = MainViewModel.getInstance().getEditProfileViewModel();
        // The view model comes from the MainViewModel singleton, so its state outlives this view;
        // clearing the busy flag makes the form start out editable.
        editProfileViewModel.setIsBusy(false);


        //region edit nickname
        final EditText nickNameText = (EditText)getRootView().findViewById(R.id.nicknameText);
        nickNameText.setText(editProfileViewModel.getNickname());
        nickNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the error marker and its drawable, then stores the raw text at
                // once; unlike the description there is no length check.
                nickNameText.setError(null);
                nickNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                editProfileViewModel.setNickname(nickNameText.getText().toString());

            }
        });
        //endregion

        //region edit birthdate
        final EditText birthdayText = (EditText)getRootView().findViewById(R.id.birthdayText);
        // An empty field is left blank; a set date uses the default-locale date format, the same
        // format propertyChange compares against.
        if(editProfileViewModel.getBirthdate()!=null)
            birthdayText.setText(DateFormat.getDateInstance().format(editProfileViewModel.getBirthdate()));
        // The field acts as a button: gaining focus opens the date picker, preset to the current
        // birth date when there is one.
        birthdayText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    DatePickerFragment newFragment = new DatePickerFragment();
                    if(editProfileViewModel.getBirthdate()!= null) {
                        newFragment.setDate(editProfileViewModel.getBirthdate());
                    }
                    // Any exception while showing the picker is printed and swallowed, so focus is
                    // still cleared below.
                    try {
                        newFragment.show(ContextProvider.getActivityContext().getFragmentManager(), "datePicker");
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();

                    }
                    // Dropping focus lets the next tap focus the field again and reopen the
                    // picker; the text itself changes only when propertyChange sees a "birthdate"
                    // event.
                    birthdayText.clearFocus();
                }
                }
        });

        //endregion

        //region edit description

        final EditText saySomethingText = (EditText)getRootView().findViewById(R.id.saySomethingText);
        saySomethingText.setText(editProfileViewModel.getDescription());
        saySomethingText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Over 200 characters the error is shown and the view model is not updated, so it
                // keeps the last description of 200 or fewer; at exactly 200 the text is accepted.
                if (saySomethingText.getText().toString().length() > 200)
                {
                    saySomethingText.setError("Must be up to 200 letters");
                    saySomethingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.error, 0);
                }
                else
                {
                    saySomethingText.setError(null);
                    saySomethingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    editProfileViewModel.setDescription(saySomethingText.getText().toString());
                }
            }
        });

        //endregion

        //region edit user image

        //region upload photo event
        ImageView uploadPhotoImageView = (ImageView)getRootView().findViewById(R.id.uploadPhotoImageView);
        // Shows the current picture before any click, using the same lookup that a "mainImageId"
        // change repeats.
        InitMainImage();

        uploadPhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsAgent.getInstance().sendEvent("EditProfileFragment: Upload Photo");
                // Each click builds a fresh handler; the chosen image is handed to a new
                // EditProfileActionListener.
                UploadImageHandler uploadImageHandler = new UploadImageHandler();
                uploadImageHandler.setOnImageChosenListener(new EditProfileActionListener());
                uploadImageHandler.ChooseImage(true);
            }
        });
        //endregion

        //region next button
        final Button nextButton = (Button)getRootView().findViewById(R.id.createButton);


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads both fields so the view model holds exactly the on-screen text when
                // Save runs.
                editProfileViewModel.setNickname(nickNameText.getText().toString());
                editProfileViewModel.setDescription(saySomethingText.getText().toString());

                editProfileViewModel.Save();
            }
        });
        // Sets the initial label and progress; "isBusy" events refresh them later.
        UpdateNextButton();
        //endregion
        //endregion



        editProfileViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this,editProfileViewModel));

        //region toolbar title
        TextView titleIndicator = (TextView)getRootView().findViewById(R.id.matchupTitle);
        // The title view is optional in the layout. A user id of "NON_REGISTERED" selects the
        // create-profile title; any other id selects edit-profile.
        if(titleIndicator!=null) {
            Resources resources =getRootView().getResources();
            titleIndicator.setText(MainViewModel.getInstance().getAccountViewModel().getUserId().equals("NON_REGISTERED") ? resources.getString(R.string.create_profile) : resources.getString(R.string.edit_profile));
        }
        //endregion


    }

    /**
     * Chooses the picture source in order. A main image id on the view model wins: an unresolved
     * image shows the add-photo drawable, a private one the private drawable, otherwise its
     * thumbnail. With no id, the account's private flag is checked first, then a null thumbnail
     * gives add-photo. If the account view model is null, the image is left unchanged.
     */
    private void InitMainImage() {
        final EditProfileViewModel editProfileViewModel = MainViewModel.getInstance().getEditProfileViewModel();
        ImageView uploadPhotoImageView = (ImageView)getRootView().findViewById(R.id.uploadPhotoImageView);
        if(uploadPhotoImageView!=null)

        {
            Resources resources = getRootView().getResources();

            Bitmap bitmap;
            ImageViewModel image;
            if (editProfileViewModel.getMainImageId() != null) {
                image = ImageViewModelResolver.getInstance().getImageViewModel(editProfileViewModel.getMainImageId(),editProfileViewModel.getMainImageId());
                if (image == null) {
                    uploadPhotoImageView.setImageDrawable(resources.getDrawable(R.drawable.matchup_add_photo));
                } else if (image.getIsPrivate())
                    uploadPhotoImageView.setImageDrawable(resources.getDrawable(R.drawable.matchup_private_photo_circle));
                else {
                    bitmap = ImageHelper.GetImageAsBitmap(uploadPhotoImageView,image.getThumbnail(),true);
                    uploadPhotoImageView.setImageBitmap(bitmap);
                }
            }
            else
            {
                if(MainViewModel.getInstance().getAccountViewModel()!=null) {
                    if (MainViewModel.getInstance().getAccountViewModel().getIsPrivateThumbnail())
                        uploadPhotoImageView.setImageDrawable(resources.getDrawable(R.drawable.matchup_private_photo_circle));
                    else {
                        String thumbnail = MainViewModel.getInstance().getAccountViewModel().getThumbnail();
                        if (thumbnail == null) {
                            uploadPhotoImageView.setImageDrawable(resources.getDrawable(R.drawable.matchup_add_photo));
                        } else {
                            bitmap = ImageHelper.GetImageAsBitmap(uploadPhotoImageView, thumbnail,Boolean.valueOf(true));
                            uploadPhotoImageView.setImageBitmap(bitmap);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the property name; the names differ, so at most one branch runs per event.
     */
    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {

        final EditProfileViewModel editProfileViewModel = MainViewModel.getInstance().getEditProfileViewModel();
        if(propertyChangeEvent.getPropertyName().equals("description"))
        {
            EditText saySomethingText = (EditText)getRootView().findViewById(R.id.saySomethingText);
            if(saySomethingText!=null && !saySomethingText.getText().toString().equals(editProfileViewModel.getDescription()))
                saySomethingText.setText(editProfileViewModel.getDescription());

        }
        // A main image id set to null, as onDismiss does, is ignored, so the current picture
        // stays.
        if(propertyChangeEvent.getPropertyName().equals("mainImageId") && MainViewModel.getInstance().getEditProfileViewModel().getMainImageId()!=null)
        {
            InitMainImage();

        }
        if(propertyChangeEvent.getPropertyName().equals("birthdate"))
        {
            EditText birthdayText = (EditText)getRootView().findViewById(R.id.birthdayText);
            String val;
            // A null birth date maps to an empty string, so clearing the date empties the field.
            if(editProfileViewModel.getBirthdate()==null)
                val="";
            else
                val=DateFormat.getDateInstance().format(editProfileViewModel.getBirthdate());
            if(birthdayText!=null && !birthdayText.getText().toString().equals(val))
                birthdayText.setText(val);

        }

        if(propertyChangeEvent.getPropertyName().equals("nickname"))
        {
            EditText nickNameText = (EditText)getRootView().findViewById(R.id.nicknameText);
            if(nickNameText!=null && !nickNameText.getText().toString().equals(editProfileViewModel.getNickname()))
                nickNameText.setText(editProfileViewModel.getNickname());

        }
        // Busy toggles both the content enabling and the button progress.
        if(propertyChangeEvent.getPropertyName().equals("isBusy"))
        {
            UpdateEnabled();
            UpdateNextButton();
        }
    }

    private void UpdateEnabled() {
        final EditProfileViewModel editProfileViewModel = MainViewModel.getInstance().getEditProfileViewModel();
        // While busy, the whole content group is disabled; it is re-enabled when busy clears.
        ViewEnablerHelper.setViewGroupEnabled(R.id.editProfileLayoutContent,!editProfileViewModel.getIsBusy());
    }

    /**
     * Busy is shown only through the progress value, 50 while busy and 0 when idle; the button
     * itself is always left enabled. The label follows the same "NON_REGISTERED" rule as the
     * title.
     */
    private void UpdateNextButton() {
        CircularProgressButton createButton = (CircularProgressButton)getRootView().findViewById(R.id.createButton);
        if(createButton!=null) {
            createButton.setIndeterminateProgressMode(true);
            createButton.setText(MainViewModel.getInstance().getAccountViewModel().getUserId().equals("NON_REGISTERED")?ContextProvider.getActivityContext().getString(R.string.create):ContextProvider.getActivityContext().getString(R.string.save));
            createButton.setEnabled(true);
            createButton.setProgress(MainViewModel.getInstance().getEditProfileViewModel().getIsBusy()?50:0);
        }
    }

    /**
     * Resets the shared view model. The birth date is not cleared.
     */
    public void onDismiss()
    {
        MainViewModel.getInstance().getEditProfileViewModel().setMainImageId(null);
        MainViewModel.getInstance().getEditProfileViewModel().setIsBusy(false);
        MainViewModel.getInstance().getEditProfileViewModel().setNickname(null);
        MainViewModel.getInstance().getEditProfileViewModel().setDescription(null);

    }
}
