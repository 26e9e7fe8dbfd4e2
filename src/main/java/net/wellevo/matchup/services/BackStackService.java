/*
 * Keeps a stack of back-navigation listeners. push adds a listener and replaces any entry with the
 * same tag. pop deactivates the top entry and then activates the new top. When the stack is empty,
 * pop switches the main view model to the nearby filter view. It returns false only if that view
 * is already active, meaning the back press was not handled here.
 */
package net.wellevo.matchup.services;

import java.util.Stack;

import net.wellevo.matchup.viewmodels.MainViewModel;

public class BackStackService extends ServiceBase {

    Stack<BackStackListener> _backStackOperations = new Stack<>();


    public void push(BackStackListener action){
        // Pushes made from a listener's hooks while pop is running are ignored, so those hooks
        // cannot re-add entries mid-pop.
        if (!isCurrentlyPopping) {
            // Untagged listeners skip de-duplication, so several of them can sit on the stack at
            // once.
            if (action.Tag!= null) {
                remove(action.Tag);
            }

            _backStackOperations.add(action);
        }
    }

    public boolean pop(){
        boolean success = true;
        try {
            isCurrentlyPopping = true;
            if (_backStackOperations.size() > 0) {
                // The popped listener is deactivated before the new top is activated.
                _backStackOperations.pop().onDeactivate();
            }else{
                if (MainViewModel.getInstance().getActiveViewModel() == MainViewModel.getInstance().getnearbyFilterViewModel()){
                    success = false;
                }else{
                    MainViewModel.getInstance().setActiveViewModel(MainViewModel.getInstance().getnearbyFilterViewModel());
                }
            }
            // After an empty-stack fall-through this check finds nothing, so no listener is
            // activated.
            if (_backStackOperations.size() > 0){
                _backStackOperations.peek().onActivate();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            // An exception from a listener is logged and reported as handled (true); the finally
            // block still clears the popping flag.
            return true;
        }
        finally {
            isCurrentlyPopping = false;
        }
        return success;
    }


    @Override
    public void Init() {

    }

    public void remove(String tag){
        BackStackListener existingAction = null;
        for (BackStackListener backStackOperation : _backStackOperations) {
            // The tag must be non-null; push guards that. If a tag occurs more than once, the
            // iteration from the bottom makes the last match, nearest the top, the one removed.
            if (tag.equals(backStackOperation.Tag)){
                existingAction = backStackOperation;
            }
        }
        if (existingAction != null){
            _backStackOperations.remove(existingAction);
        }
    }

    public void Clear(){
        _backStackOperations.clear();
    }

    @Override
    public void Finalize() {

    }
    /**
     * True only while pop runs; push reads it to drop re-entrant pushes.
     */
    private boolean isCurrentlyPopping;
}
