/*
 * Presents a swipeable stack of images awaiting approval and turns each swipe or button press into
 * an approve or reject suggestion. The buttons send action codes to the card stack, and the stack
 * reports back through a listener. That listener shrinks the matching button while a card is
 * dragged and can veto a choice. When a choice is made it either sends the suggestion or, for demo
 * cards, advances a locally stored demo deck. Cards come from the shared approval view model,
 * which doInitialize clears and refreshes; load then requests either the first page or the next
 * one on resume or when the progress view is tapped. Until the terms have been accepted, a terms
 * dialog is shown each time the activity is created, and rejecting it closes the activity.
 */
package net.wellevo.matchup.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import net.wellevo.matchup.activities.adapters.ApprovalCardImageAdapter;
import net.wellevo.matchup.commands.ImageApprovalCommandHandler;
import net.wellevo.matchup.common.ApprovalImageCardView;
import net.wellevo.matchup.common.R;
import net.wellevo.matchup.common.WeakPropertyChangeListener;
import net.wellevo.matchup.controls.cardstack.CardStackView;
import net.wellevo.matchup.dialogs.MatchupHtmlDialog;
import net.wellevo.matchup.helpers.MarginAnimator;
import net.wellevo.matchup.libs.SweetAlert.SweetAlertDialog;
import net.wellevo.matchup.libs.wave.WaveDrawable;
import net.wellevo.matchup.models.DemoImageApprovalCardsDTO;
import net.wellevo.matchup.services.ServiceProvider;
import net.wellevo.matchup.viewmodels.ApprovalCardsViewModel;
import net.wellevo.matchup.viewmodels.ContextProvider;
import net.wellevo.matchup.viewmodels.ImageApprovalFeedViewModel;
import net.wellevo.matchup.viewmodels.MainViewModel;

public class ImageApprovalCardStackActivity
    extends ActivityBase
{
    /**
     * Tag for the debug log written when a choice is made.
     */
    private static final String TAG = ImageApprovalCardStackActivity.class.getSimpleName();

    private ImageView mButtonV;
    private ImageView mButtonX;
    private ImageView mButtonGuidelines;
    private ImageView mButtonBack;

    CardStackView mCardStack;

	@Override
	protected void onCreate(Bundle instance)
	{
		super.onCreate(instance);
		setContentView(R.layout.activity_imageapproval_cardstack);
		mCardStack = (CardStackView)findViewById(R.id.mCardStack);
		mButtonV = (ImageView)findViewById(R.id.button_v);
        mButtonX = (ImageView)findViewById(R.id.button_x);
        mButtonBack = (ImageView)findViewById(R.id.button_back);
        mButtonGuidelines = (ImageView)findViewById(R.id.button_notsure);
        TextView instructionsTextView = (TextView)findViewById(R.id.alertText);
        // The instructions string is parsed as HTML, and LinkMovementMethod makes any links inside
        // it respond to taps.
        instructionsTextView.setText(Html.fromHtml(getString(R.string.image_approval_instructions)));
        instructionsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Button action codes match the direction codes the stack later reports to the listener: 2
        // approve, 1 reject, 4 back.
        mButtonV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // approve
                mCardStack.performAction(2);
            }
        });

        mButtonX.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // reject
                mCardStack.performAction(1);
            }
        });



        // The guidelines button bypasses the card stack and hands the URL to whatever app handles
        // ACTION_VIEW.
        mButtonGuidelines.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String url = "https://docs.example/image-approval-guidelines";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        mButtonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // back
                mCardStack.performAction(4);
            }
        });

		// The stack calls this listener with drag progress, on cancelled drags and on committed
		// choices, and asks canMakeChoice before a choice is committed.
		mCardStack.addCardStackListener(new CardStackView.CardStackListener()
        {
            @Override
            public void onUpdateProgress(final int direction, float xProgress, float yProgress, final View beingDragged)
            {
                // The cast assumes every card view the stack passes in is an
                // ApprovalImageCardView; a null view skips all the work.
                ApprovalImageCardView item = (ApprovalImageCardView)beingDragged;
                if(item != null)
                {
                    item.onUpdateProgress(direction, xProgress, yProgress, beingDragged);

                    // shrink the matching button while dragging

                    final float absX = Math.abs(xProgress);
                    final float absY = Math.abs(yProgress);

                    // Scale drops linearly to 80% at full progress: a progress of 0.5 gives 1 -
                    // 0.1 = 0.9, and 1.0 gives 0.8. The absolute value makes the drag sign
                    // irrelevant.
                    float levelX = 1f-(0.2f * absX);
                    float levelY = 1f-(0.2f * absY);

                    // Only the button for the current direction scales; direction 3 uses vertical
                    // progress and scales the guidelines button.
                    if(direction == 2)
                    {
                        mButtonV.setScaleX(levelX);
                        mButtonV.setScaleY(levelX);
                    }
                    else if(direction == 1)
                    {
                        mButtonX.setScaleX(levelX);
                        mButtonX.setScaleY(levelX);
                    }
                    else if(direction == 3)
                    {
                        mButtonGuidelines.setScaleX(levelY);
                        mButtonGuidelines.setScaleY(levelY);
                    }
                }
            }

            @Override
            public void onCancelled(final View beingDragged)
            {
                ApprovalImageCardView item = (ApprovalImageCardView)beingDragged;
                if(item != null)
                {
                    item.onCancelled(beingDragged);

                    // On a cancelled drag the reject and approve buttons ease back to full size
                    // over 100 ms.
                    mButtonX.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(100)
                            .start();

                    mButtonV.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(100)
                            .start();
                }
            }

            @Override
            public void onChoiceMade(final int direction, final View beingDragged)
            {
                ApprovalImageCardView item = (ApprovalImageCardView)beingDragged;
                if(item != null)
                {
                    ApprovalCardsViewModel approvalFeedViewModel = MainViewModel.getInstance().getApprovalMainViewModel().getApprovalCardsViewModel();
                    final String approvalId = item.getViewModel().getApprovalId();
                    // The index is used only in the log line below.
                    int index = approvalFeedViewModel.getIndexOf(approvalId);
                    Log.d(TAG, "onChoiceMade called on " + item.getViewModel().getFeedId() + ", index:" + String.valueOf(index));

                    // The card runs its own choice handling first, then every button is restored
                    // to full size.
                    item.onChoiceMade(direction, beingDragged);

                    mButtonX.animate().scaleX(1f).scaleY(1f)
                            .setDuration(100)
                            .start();

                    mButtonV.animate().scaleX(1f).scaleY(1f)
                            .setDuration(100)
                            .start();

                    mButtonGuidelines.animate().scaleX(1f).scaleY(1f)
                            .setDuration(100)
                            .start();

                    mButtonBack.animate().scaleX(1f).scaleY(1f)
                            .setDuration(100)
                            .start();

                    // Cards whose user id equals the demo id never send a suggestion; the choice
                    // only advances the stored demo deck.
                    if(item.getViewModel().getUserViewModel().getUserId().equals("imageapprovaldemo"))
                    {
                        // drop the demo card that was just handled
                        DemoImageApprovalCardsDTO dto = ServiceProvider.getInstance().getSharedPreferencesService().getDemoApprovalCards();
                        if(dto != null && dto.Images != null && dto.Images.length > 0)
                        {
                            // Drops the first stored image. With 3 images, copyOfRange(1, 3) keeps
                            // the last 2; with 1 image it stores an empty array, and the next demo
                            // choice sees length 0 and stores null.
                            dto.Images = Arrays.copyOfRange(dto.Images, 1, dto.Images.length);
                        }
                        else
                        {
                            dto = null;
                        }
                        ServiceProvider.getInstance().getSharedPreferencesService().setDemoApprovalCards(dto);
                    }
                    else
                    {
                        // Only directions 1 and 2 send a suggestion; any other direction still
                        // reaches the paging check and the saved id below.
                        switch(direction)
                        {
                            // reject
                            case 1:
                            {
                                ImageApprovalCommandHandler.SuggestReject(approvalId);
                                break;
                            }

                            // approve
                            case 2:
                            {
                                ImageApprovalCommandHandler.SuggestApprove(approvalId);
                                break;
                            }
                        }

                        // Prefetches when exactly ten cards remain: with 30 cards in the adapter,
                        // the next page is requested when the current position reaches 20.
                        if(mCardStack.getCurrentPosition() == (mCardStack.getAdapter().getCount()-10))
                        {
                            MainViewModel.getInstance().getApprovalMainViewModel().getApprovalCardsViewModel().NextPage(((ApprovalCardImageAdapter)mCardStack.getAdapter()).getPage());
                        }

                        // Stores the approval id of the card just handled in shared preferences.
                        ServiceProvider.getInstance().getSharedPreferencesService().setLastSuggestedUserImage(approvalId);
                    }
                }
            }

            // Returning false keeps the card in place. A null view is always refused, non-demo
            // cards are always allowed, and demo cards are refused only for a wrong choice.
            @Override
            public boolean canMakeChoice(int direction, View beingDragged)
            {
                // if this is the demouser, alert them that this is what happens when you press the buttons
                if(beingDragged != null)
                {
                    ApprovalImageCardView item = (ApprovalImageCardView)beingDragged;
                    ImageApprovalFeedViewModel viewModel = item.getViewModel();

                    // demo cards are recognised by their user id
                    if(viewModel.getImageViewModel().getUserId().startsWith("imageapprovaldemo"))
                    {
                        final SweetAlertDialog dialog = new SweetAlertDialog(ImageApprovalCardStackActivity.this)
                                .setCustomLayout(R.layout.image_approval_demo_dialog);

                        String id = viewModel.getApprovalId();
                        // The approval id's suffix tells the expected outcome. Rejecting a card
                        // ending in "approved", or approving one whose suffix matches a listed
                        // category, shows that category's image and blocks the choice; any other
                        // combination goes through.
                        if(id.endsWith("approved") && direction == 1)
                        {
                            // rejecting an image that should be approved
                            dialog.setCustomImage(R.drawable.approved);
                        }
                        else if(direction == 2)
                        {
                            // approving an image that should be rejected
                            if(id.endsWith("child"))
                            {
                                dialog.setCustomImage(R.drawable.child);
                            }
                            else if(id.endsWith("dick"))
                            {
                                dialog.setCustomImage(R.drawable.dick);
                            }
                            else if(id.endsWith("sex"))
                            {
                                dialog.setCustomImage(R.drawable.sex);
                            }
                            else if(id.endsWith("underwear"))
                            {
                                dialog.setCustomImage(R.drawable.underwear);
                            }
                            else if(id.endsWith("violence"))
                            {
                                dialog.setCustomImage(R.drawable.violence);
                            }
                            else if(id.endsWith("xxx"))
                            {
                                dialog.setCustomImage(R.drawable.xxx);
                            }
                            else
                            {
                                // let it go
                                return true;
                            }
                        }
                        else
                        {
                            // let it go
                            return true;
                        }

                        // The dialog cancels itself after 2000 ms through the activity context's
                        // delayed UI runner, while the blocked card stays on the stack.
                        ContextProvider.getActivityContext().runOnUiDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dialog.cancel();
                            }
                        }, 2000);

                        dialog.show();
                        return false;
                    }

                    return true;
                }

                return false;
            }
        });

        // Runs after the listeners are registered, so the adapter it attaches reports to a fully
        // wired stack.
        doInitialize();

        final View mProgressImageView = findViewById(R.id.progressImageView);

        // Wave animation behind the progress image, sized from 150 dp converted to pixels.
        WaveDrawable waveDrawable = new WaveDrawable(getResources().getColor(R.color.matchup_camera_color), MarginAnimator.dipsToPixels(150));
        // setBackground exists only from API 16; older versions fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16)
        {
            mProgressImageView.setBackground(waveDrawable);
        }
        else
        {
            mProgressImageView.setBackgroundDrawable(waveDrawable);
        }

        waveDrawable.setWaveInterpolator(new LinearInterpolator());
        waveDrawable.startAnimation();

        // Tapping the progress view retries load, for example when no cards have arrived.
        mProgressImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ImageApprovalCardStackActivity.this.load();
            }
        });

        // The accept callback saves the flag, so the dialog stops appearing; reject finishes the
        // activity.
        if(!ServiceProvider.getInstance().getSharedPreferencesService().getHasApprovedImageApprovalTerms())
        {
            MatchupHtmlDialog dialog = new MatchupHtmlDialog(ContextProvider.getActivityContext(), getResources().getString(R.string.terms_of_service), R.raw.image_approval)
            {
                @Override
                protected void onAccept()
                {
                    ServiceProvider.getInstance().getSharedPreferencesService().setHasApprovedImageApprovalTerms(true);
                }

                @Override
                protected void onReject()
                {
                    ImageApprovalCardStackActivity.this.finish();
                }
            };

            dialog.Show();
        }
	}

	/**
	 * Resets the shared approval view model and starts a refresh, registers this activity through
	 * WeakPropertyChangeListener, attaches the adapter, and cross-fades content and progress
	 * whenever the stack changes.
	 */
	private void doInitialize()
	{
        ApprovalCardsViewModel approvalFeedViewModel = MainViewModel.getInstance().getApprovalMainViewModel().getApprovalCardsViewModel();

        approvalFeedViewModel.clear();
        approvalFeedViewModel.Refresh();

        approvalFeedViewModel.addPropertyChangeListener(new WeakPropertyChangeListener(this, approvalFeedViewModel));
        final View contentLayout = findViewById(R.id.contentLayout);
        final View progressLayout = findViewById(R.id.progressLayout);

        ApprovalCardImageAdapter adapter = new ApprovalCardImageAdapter(this, mCardStack, approvalFeedViewModel);
        mCardStack.setAdapter(adapter);

        // Runs whenever the stack's contents change and switches between the card content and the
        // progress layout.
        mCardStack.setOnChangedListener(new CardStackView.OnChangeListener()
        {
            @Override
            public void onChanged()
            {
                // Pending animations are cleared and both layouts made visible so the cross-fade
                // starts from a known state.
                contentLayout.clearAnimation();
                progressLayout.clearAnimation();

                contentLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);

                // Final visibility is decided when the animation ends by checking the child count
                // again, because it can change during the 1 s delay and the 1 s fade.
                AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        if(mCardStack.getChildCount() > 0)
                        {
                            progressLayout.setVisibility(View.GONE);
                            contentLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            progressLayout.setVisibility(View.VISIBLE);
                            contentLayout.setVisibility(View.GONE);
                        }
                    }
                };

                // With cards, content slides back to translationY 0 and fades in while progress
                // fades out. Without cards, progress fades in while content fades out and slides
                // up by 1000 dp. Both start after a 1 s delay.
                if(mCardStack.getChildCount() > 0)
                {
                    contentLayout.animate()
                            .setDuration(1000)
                            .translationY(0)
                            .alpha(1f)
                            .setStartDelay(1000)
                            .start();

                    progressLayout.animate()
                            .setStartDelay(1000)
                            .setDuration(1000)
                            .alpha(0)
                            .setListener(listenerAdapter)
                            .start();
                }
                else
                {
                    progressLayout.animate()
                            .setDuration(1000)
                            .alpha(1f)
                            .setStartDelay(1000)
                            .start();

                    contentLayout.animate()
                            .setDuration(1000)
                            .alpha(0)
                            .setStartDelay(1000)
                            .translationY(MarginAnimator.dipsToPixels(-1000))
                            .setListener(listenerAdapter)
                            .start();
                }
            }
        });
    }

	/**
	 * Runs on every return to the foreground, so the stack is topped up after other screens.
	 */
	protected void onResume()
	{
		super.onResume();

		// Preload
        load();
	}

    /**
     * Calls Init when the adapter is empty and NextPage when the position equals the count,
     * meaning every card has been handled; otherwise it does nothing.
     */
    private void load()
    {
        ApprovalCardsViewModel approvalFeedViewModel = MainViewModel.getInstance().getApprovalMainViewModel().getApprovalCardsViewModel();
        if(mCardStack.getAdapter().getCount() == 0)
        {
            // first load
            approvalFeedViewModel.Init();
        }
        else if(mCardStack.getCurrentPosition() == mCardStack.getAdapter().getCount())
        {
            // should load next page
            approvalFeedViewModel.NextPage(((ApprovalCardImageAdapter)mCardStack.getAdapter()).getPage());
        }
    }

    /**
     * Back finishes the activity directly instead of sending action 4 to the stack.
     */
    public void onBackPressed()
    {
        finish();
    }
}
