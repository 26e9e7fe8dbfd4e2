/*
 * Loads the signed-in user's private images, taking the owner id from the main account view model
 * at construction, and keeps the recipient user id as a bindable property.
 */
package net.wellevo.matchup.viewmodels;

public class ChoosePrivateImagesViewModel extends ImagesViewModelBase {
    private String toUserId;

    public ChoosePrivateImagesViewModel(String toUserId) {
        super(MainViewModel.getInstance().getAccountViewModel().getUserId());

        this.setToUserId(toUserId);
    }

    public String getToUserId() {
        return toUserId;
    }
    public void setToUserId(String toUserId) {
        String oldValue = this.toUserId;
        this.toUserId = toUserId;
        this.firePropertyChange("toUserId", oldValue, toUserId);
    }


    @Override
    protected String GetApi() {
        return "api/Images/GetPrivate";
    }
}
