/*
 * Account view model for the placeholder non-registered user; MainViewModel compares the current
 * user id against NON_REGISTERED_USER_ID to choose this class.
 */
package net.wellevo.matchup.viewmodels;

import net.wellevo.matchup.http.apache.CompletedTask;
import net.wellevo.matchup.http.apache.RetrieveHttpResultTask;
import net.wellevo.matchup.models.AccountDTO;

public class NonRegisteredUserAccountViewModel extends AccountViewModel {

    public static final String NON_REGISTERED_USER_ID = "NON_REGISTERED";

    public NonRegisteredUserAccountViewModel() {
        super(NON_REGISTERED_USER_ID);
    }

    @Override
    public RetrieveHttpResultTask<String, AccountDTO, AccountDTO> getInitAccountTask(){
        CompletedTask<String, AccountDTO, AccountDTO> task = new CompletedTask<String, AccountDTO, AccountDTO>();
        task.getTaskState().setIsInitialized(false);
        return task;
    }
}
