/*
 * Runs a four-step shop registration wizard: choose a shop type, choose a sub-type (also a
 * ShopTypeFragment), enter shop details in InputShopInfoFragment, then show a success screen. Each
 * Step creates its fragment on first visit and afterwards only hides or shows it, so a fragment
 * keeps its state when the user returns to it. The fragments move the wizard forward through
 * nextStep() and read or write the chosen type through setRegisterType/getRegisterType on the
 * shared ShopInfo. The toolbar submit button on step 3 saves the form into shopInfo and uploads
 * it. EventBus results report upload progress and, on a successful "registMerch" reply, store the
 * new shop in the account and advance to the success step.
 */
package com.ralberen.tiexincha.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralberen.tiexincha.R;
import com.ralberen.tiexincha.request.ApiClient;
import com.ralberen.tiexincha.request.PrepareRequestTask;
import com.ralberen.tiexincha.model.ShopInfo;
import com.ralberen.tiexincha.model.UserInfo;
import com.ralberen.tiexincha.util.AppUtils;
import com.ralberen.tiexincha.util.JsonUtils;
import com.ralberen.tiexincha.result.LocalResult;
import com.ralberen.tiexincha.result.ServerResult;

import de.greenrobot.event.EventBus;

public class NewShopActivity extends ToolbarActivity implements View.OnClickListener
{
    /**
     * Ranges from 1 to 4 and mirrors the visible step. nextStep pre-increments it, and
     * onBackPressed reads it to decide where back goes.
     */
    private int currentStepIndex = 1;
    private ShopInfo shopInfo;
    private FragmentManager fragmentManager;

    private Step stepShopType;
    private Step stepSubType;
    private Step stepInfo;
    private Step stepSuccess;
    private Step currentStep;

    private TextView submitButton;
    private ImageView stepImage;

    private PrepareRequestTask registerTask;

    private int containerId;
    private View stepLayout;

    /**
     * Routes the toolbar back arrow through onBackPressed, so the arrow and the hardware back key
     * follow the same step rules.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Sets the toolbar title for every step. Step 3 reveals the submit button, and step 4 hides
     * the progress layout, the submit button and the back arrow. Steps 1 and 2 leave visibility
     * untouched.
     */
    private void showStepState(int step, String title)
    {
        setTitleText(title);
        if (step == 3)
        {
            submitButton.setVisibility(View.VISIBLE);
        }
        else if (step == 4)
        {
            stepLayout.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            setBackVisible(false);
        }
    }

    /**
     * Step numbers outside 1 to 4 return without any change. Step 4 keeps the step 3 progress
     * image, because the whole progress layout is hidden by showStepState.
     */
    private void switchStep(int step)
    {
        Step nextStep = null;
        if (step == 1)
        {
            currentStepIndex = 1;
            stepImage.setImageResource(R.drawable.new_shop_progress_bar_1);
            nextStep = stepShopType;
        }
        else if (step == 2)
        {
            currentStepIndex = 2;
            stepImage.setImageResource(R.drawable.new_shop_progress_bar_2);
            nextStep = stepSubType;
        }
        else if (step == 3)
        {
            currentStepIndex = 3;
            stepImage.setImageResource(R.drawable.new_shop_progress_bar_3);
            nextStep = stepInfo;
        }
        else if (step == 4)
        {
            currentStepIndex = 4;
            nextStep = stepSuccess;
        }
        else
        {
            return;
        }

        // Asking for the step already shown does nothing, so a fragment is never added twice.
        if (currentStep != nextStep)
        {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            if (currentStep != null && currentStep.fragment != null)
            {
                trans.hide(currentStep.fragment);
            }

            if (nextStep != null)
            {
                // On the first visit the fragment is built from its class and args and added under
                // the step's tag. Later visits show the instance hidden earlier.
                if (nextStep.fragment == null)
                {
                    nextStep.fragment = Fragment.instantiate(this,
                            nextStep.fragmentClass.getName(), nextStep.args);
                    trans.add(containerId, nextStep.fragment, nextStep.tag);
                }
                else
                {
                    trans.show(nextStep.fragment);
                }
                showStepState(step, nextStep.title);
            }
            // currentStep is updated before commit, and commit only schedules the transaction.
            // Later switchStep calls therefore compare against the new step at once.
            currentStep = nextStep;

            trans.commit();
        }
    }

    /**
     * Short-circuits to false when no step or fragment is current. Otherwise it assumes the
     * current fragment is InputShopInfoFragment, which holds because the submit button is only
     * made visible on step 3. saveShop both fills shopInfo and decides whether submission goes
     * ahead.
     */
    private boolean canSubmit()
    {
        return currentStep != null && currentStep.fragment != null &&
                ((InputShopInfoFragment) currentStep.fragment).saveShop(shopInfo);
    }

    /**
     * The task is kept so that dismissing the progress dialog can cancel both the upload and the
     * request.
     */
    private void submitRegistration()
    {
        showProgress(0);
        registerTask = ApiClient.getInstance(this).uploadAndSend(shopInfo);
    }

    public void setRegisterType(int registerType)
    {
        shopInfo.shopTypeId = registerType;
    }

    /**
     * Pre-increments before switching; for example, calling this on step 2 shows step 3.
     */
    public void nextStep()
    {
        switchStep(++currentStepIndex);
    }

    public int getRegisterType()
    {
        return shopInfo.shopTypeId;
    }

    @Override
    public void onBackPressed()
    {
        // Steps 1 and 4 close the wizard, and step 3 defers to AppUtils.handleBackPressed. Step 2
        // returns to step 1 and resets the chosen type to 0.
        if (currentStepIndex == 1 || currentStepIndex == 4)
        {
            finish();
        }
        else
        {
            if (currentStepIndex == 3)
            {
                AppUtils.handleBackPressed(this);
            }
            else
            {
                currentStepIndex = 1;
                shopInfo.shopTypeId = 0;
                switchStep(currentStepIndex);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.right_text:
            {
                if (canSubmit())
                {
                    submitRegistration();
                }
            }
            break;
            default:

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_shop);

        initToolbar();
        setBackVisible(true);
        setBackListener(backClickListener);

        submitButton = (TextView) findViewById(R.id.right_text);
        submitButton.setText(R.string.complete);
        submitButton.setOnClickListener(this);
        submitButton.setVisibility(View.GONE);

        containerId = R.id.new_shop_content;
        fragmentManager = getSupportFragmentManager();

        // substring(2) drops the first two characters of each resource text before using it as a
        // title. The success title is used whole.
        stepShopType = new Step("step1", getString(R.string.select_shop_type)
                .substring(2), ShopTypeFragment.class, null);

        stepSubType = new Step("step2", getString(R.string.select_shop_sub_type)
                .substring(2), ShopTypeFragment.class, null);

        stepInfo = new Step("step3", getString(R.string.input_shop_info)
                .substring(2), InputShopInfoFragment.class, null);

        stepSuccess = new Step("step4", getString(R.string.new_shop_success),
                NewShopSuccessFragment.class, null);

        UserInfo account = UserInfo.getCurrent(getApplication());
        shopInfo = new ShopInfo();
        shopInfo.userId = account.userId;
        // A shopTypeId of 0 marks that no type has been chosen yet; going back from step 2
        // restores the same value.
        shopInfo.shopTypeId = 0;

        stepImage = (ImageView) findViewById(R.id.register_step);
        stepLayout = findViewById(R.id.register_step_layout);
        switchStep(currentStepIndex);
    }

    /**
     * Cancels the pending upload and request when a dialog such as the progress dialog is
     * dismissed. registerTask is null until a submission starts.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (registerTask != null)
        {
            registerTask.cancelTaskAndRequest();
        }
    }

    /**
     * Runs on the main thread, so it can touch views directly. A nonzero status on any
     * ServerResult dismisses progress and shows the server message. A success is acted on only for
     * "registMerch".
     */
    public void onEventMainThread(Object event)
    {
        if (event instanceof ServerResult)
        {
            ServerResult result = (ServerResult) event;
            String code = result.code;
            if (result.status == 0)
            {
                if ("registMerch".equals(code))
                {
                    dismissProgress();

                    String shopId = JsonUtils.getString(result.data, "shopId");
                    UserInfo account = UserInfo.getCurrent(this);
                    // Stores the returned sellerId and shopId in the current account and saves it,
                    // so other screens see the new shop.
                    account.sellerId = JsonUtils.getString(result.data, "sellerId");
                    account.shopId = shopId;
                    account.save(this);

                    nextStep();
                }
            }
            else
            {
                dismissProgress();
                AppUtils.showToast(this, result.message);
            }
        }
        else if (event instanceof LocalResult)
        {
            LocalResult result = (LocalResult) event;
            // A LocalResult with nonzero status is a failure and ends the progress. A zero status
            // only updates the progress dialog's message while the upload continues.
            if (result.status != 0)
            {
                dismissProgress();
                AppUtils.showToast(this, result.message);
            }
            else
            {
                ProgressDialog progressDialog = getProgressDialog();
                if (progressDialog != null)
                {
                    progressDialog.setMessage(result.message);
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Unregisters before super.onPause, the mirror of onResume, which registers after
        // super.onResume.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        EventBus.getDefault().register(this);
    }

    /**
     * Describes one wizard step: the fragment tag, toolbar title, fragment class and arguments.
     * fragment stays null until switchStep first shows the step.
     */
    static final class Step
    {
        private final String tag;

        private final String title;

        private final Class<?> fragmentClass;

        private final Bundle args;

        private Fragment fragment;

        Step(String tag, String title, Class<?> fragmentClass, Bundle args)
        {
            this.tag = tag;
            this.title = title;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }
}
