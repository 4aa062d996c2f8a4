/*
 * Provides a base Fragment that connects each screen to its host BaseActivity, to a
 * FragmentListener for navigation, and to an optional FragmentHandler for a nested child
 * container. The lifecycle callbacks store the activity, inflater and root view, report loading
 * and layout readiness, and clear all of them again in onDestroyView. Navigation calls are
 * forwarded to the listener or to the child handler, and slide animations are chosen from the
 * stored directions. Image and file picking starts a request; the answer comes back through
 * onActivityResult or onRequestPermissionsResult, and static class-name fields route it to the
 * right fragment. Picked content is copied into the cache directory and announced through
 * imageSelected and fileSelected.
 */
package com.elrerel.defaultClasses;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.elrerel.image.ImageManager;
import com.elrerel.listeners.FragmentListener;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements FragmentHandler.FragmentHasLoadedListener so that this instance can be handed to the
 * FragmentHandler built in setContentFrameID; the callback itself is empty here and is meant to be
 * overridden.
 */
public class BaseFragment extends Fragment implements FragmentHandler.FragmentHasLoadedListener
{
    /**
     * Lifecycle states are numbered in lifecycle order so that callers can compare them;
     * backActionThreadSafe treats any value up to ACTIVITY_ISRUNNING as still active.
     */
    public static final int ACTIVITY_ONCREATE       = 1;
    public static final int ACTIVITY_ONSTART        = 2;
    public static final int ACTIVITY_ONRESUME       = 3;
    public static final int ACTIVITY_ISRUNNING      = 4;
    public static final int ACTIVITY_ONPAUSE        = 5;
    public static final int ACTIVITY_ONSTOP         = 6;
    /**
     * getActivityStatus returns this value whenever no activity is attached, including after
     * onDestroyView.
     */
    public static final int ACTIVITY_ONDESTROY      = 7;

    /**
     * Values for animateDirection and onCreateDirection, where 0 means none set yet;
     * onCreateAnimation treats any value other than AnimateRight like AnimateLeft.
     */
    public static final int AnimateLeft             = 1;
    public static final int AnimateRight            = 2;

    /**
     * Static, so it is shared by every BaseFragment instance; getImageFromCamera sets it to true
     * and getImageFromLibrary sets it to false.
     */
    private static boolean selectedImageFromCamera    = false;

    /**
     * Absolute path of the temporary file that the camera writes into; createImageFile sets it,
     * and onActivityResult reads it back for REQUEST_IMAGE_CAPTURE.
     */
    private static String  currentPhotoPath            = null;
    /**
     * Canonical class name of the fragment that last asked for permissions;
     * onRequestPermissionsResult handles a result itself only when its own class name matches.
     */
    private static String  currentRequestPermissionClass = null; // doesn't hold reference to fragment for memory leak!
    /**
     * Does the same class-name routing for onActivityResult; it is set just before each picker or
     * camera intent is started.
     */
    private static String  currentRequestClass           = null; // doesn't hold reference to fragment for memory leak!

    /* Root View */
    protected View rootView = null;

    /* Layout Inflater */
    protected LayoutInflater inflater = null;

    /* Activity */
    protected BaseActivity activity = null;

    /* Self */
    protected BaseFragment self = null;

    /* Animation time */
    protected final int animateTime = 250;

    // Listener voor de fragment navigatie
    protected FragmentListener fragmentListener = null;

    // Fragment handler
    private FragmentHandler fragmentHandler = null;

    /* Apptekst handler */
    private AppTekstenHandler      appTekstenHandler      = null;

    /* Of er is gebeld */
    protected boolean isCallActive = false;

    /* Animatie gegevens */
    protected int  onCreateDirection = 0;
    /**
     * Direction for the leave animation; every setAnimateDirection call updates it, while
     * onCreateDirection keeps the first value.
     */
    protected int  animateDirection  = 0;
    /**
     * When either flag is true, onCreateAnimation skips the slide and falls back to the default
     * animation from super.
     */
    protected boolean skipEntryAnimation = false;
    protected boolean skipLeaveAnimation = false;

    /* Selected iamge */
    protected String selectedImage     = null;
    /**
     * selectedImage holds the path of the cache copy and selectedImageName a display name for it;
     * isSelectedImage only looks at a non-empty selectedImage.
     */
    protected String selectedImageName = null;

    /* Selected file */
    protected String selectedFile     = null;
    /**
     * Path of the cache copy of a picked file, the display name reported by the provider, and the
     * extension derived from that name.
     */
    protected String selectedFileName = null;
    protected String selectedFileExtension = null;
    /* OnBackPressed */
    public boolean backButtonPressedActivity()
    {
        // Starts as true and turns false only when a child FragmentHandler exists and its
        // backAction returns false; without a handler the result is always true.
        boolean result = true;

        if(fragmentHandler != null)
        {
            if (!fragmentHandler.backAction())
            {
                result = false;
            }
        }

        return result;
    }

    public int getActivityStatus()
    {
        if(activity != null)
        {
            return activity.getActivityStatus();
        }
        else
            return BaseFragment.ACTIVITY_ONDESTROY;
    }

    public int getAnimateDirection()
    {
        return this.animateDirection;
    }

    public int getOnCreateDirection()
    {
        return  this.onCreateDirection;
    }

    /**
     * Delegates to the navigation listener and returns null when no listener has been set.
     */
    public Bundle getStoredBundle(final int index)
    {
        Bundle result = null;

        if(fragmentListener != null)
        {
            result = fragmentListener.getStoredBundle(index);
        }

        return result;
    }

    public boolean isPermissionGranted(final String permission)
    {
        boolean result = false;

        if(activity != null)
        {
            // Needs an attached activity; without one, every permission is reported as not
            // granted.
            result = (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
        }

        return result;
    }

    public boolean isSelectedImageFromCamera()
    {
        return selectedImageFromCamera;
    }
    // Activity gerelateerd
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host must be a BaseActivity, otherwise this cast throws ClassCastException;
        // activity, self and inflater are set here and cleared again in onDestroyView.
        activity = (BaseActivity) this.getActivity();
        self     = this;

        // Layout inflator koppelen
        inflater = activity.getLayoutInflater();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Haal de apptekst handler op
        appTekstenHandler = Factory.getAppTekstenHandler();

        // Haal onze rootview op
        rootView = getView();

        // onGlobalLayout registreren
        if(rootView != null)
        {
            // The listener fires on every layout pass; it removes itself on the first pass where
            // the width is positive, so viewWidthAndHeightAreNowAvailable runs once per view.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Checked again because onDestroyView can clear rootView before a pending
                    // layout pass runs.
                    if(rootView != null)
                    {
                        if(rootView.getWidth() > 0)
                        {
                            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            viewWidthAndHeightAreNowAvailable();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        boolean continueMethod = true;

        // Results are claimed by class name rather than by instance, so any fragment of the same
        // class that receives the result will handle it.
        if((currentRequestClass != null) && (currentRequestClass.equals(getClass().getCanonicalName())))
        {
            if((requestCode == DefaultValues.REQUEST_IMAGE_CAPTURE) || (requestCode == DefaultValues.REQUEST_IMAGE_SELECT) || (requestCode == DefaultValues.REQUEST_FILE_SELECT))
            {
                if(resultCode == Activity.RESULT_OK)
                {
                    if(requestCode == DefaultValues.REQUEST_IMAGE_CAPTURE)
                    {
                        // The capture result intent is not read; the photo is taken from the path
                        // that createImageFile stored before the camera was started.
                        File photoFile = new File(currentPhotoPath);

                        // When nothing exists at that path, the copy is skipped.
                        if(photoFile.isFile())
                        {
                            // Passing true deletes the camera file once it has been copied into
                            // the cache directory.
                            setSelectedImage(photoFile, true);
                        }
                    }
                    else if(requestCode == DefaultValues.REQUEST_IMAGE_SELECT)
                    {
                        getSelectedImageFromLibrary(data);
                    }
                    else
                    {
                        // File
                        getSelectedFileFromLibrary(data);
                    }
                }

                // A claimed picker result is consumed even when it was cancelled, so neither the
                // child handler nor super ever sees it.
                continueMethod = false;
            }
        }

        if(continueMethod)
        {
            // Unclaimed results go first to the nested FragmentHandler and then to the framework.
            if (fragmentHandler != null)
            {
                fragmentHandler.onActivityResult(requestCode, resultCode, data);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        // For the leaving fragment the slide distance is the view's current width; if
        // skipLeaveAnimation is set or the view is gone, the default animation from super is used.
        if(!enter)
        {
            // meervoudige animatie
            if(!skipLeaveAnimation)
            {
                View view = this.getView();

                // View opvragen
                if (view != null)
                {
                    if (animateDirection == AnimateLeft)
                    {
                        // Moves from x 0 to minus the view width, so a 1080-wide view ends at
                        // -1080, fully past the left edge.
                        TranslateAnimation slideLeft = new TranslateAnimation(0, -view.getWidth(), 0, 0);
                        slideLeft.setDuration(animateTime);
                        return slideLeft;
                    }
                    else if (animateDirection == AnimateRight)
                    {
                        TranslateAnimation slideRight = new TranslateAnimation(0, view.getWidth(), 0, 0);
                        slideRight.setDuration(animateTime);
                        return slideRight;
                    }
                    else
                    {
                        // Any direction other than the two constants, including 0, slides left.
                        TranslateAnimation slideLeft = new TranslateAnimation(0, -view.getWidth(), 0, 0);
                        slideLeft.setDuration(animateTime);
                        return slideLeft;
                    }
                }
            }
        }
        else
        {
            // meervoudige animatie
            if(!skipEntryAnimation)
            {
                // Entering uses the content frame width reported by the listener rather than this
                // view's width; fragmentListener is dereferenced here without a null check, so it
                // must be set before an entry animation is built.
                int contentFrameWidth = this.fragmentListener.getWidthContentFrame();

                // Inladen nieuwe Fragment met animatie
                if (contentFrameWidth > 0)
                {
                    if (onCreateDirection == AnimateLeft)
                    {
                        // With contentFrameWidth = 1080 the new fragment starts at x -1080 and ends at 0.
                        TranslateAnimation slideLeft = new TranslateAnimation(-contentFrameWidth, 0, 0, 0);
                        slideLeft.setDuration(animateTime);
                        // setFillEnabled(true) makes the animation apply its fillBefore and
                        // fillAfter settings.
                        slideLeft.setFillEnabled(true);
                        return slideLeft;
                    }
                    else if (onCreateDirection == AnimateRight)
                    {
                        // Starts one frame width to the right, for example x 1080, and slides in
                        // to 0.
                        TranslateAnimation slideRight = new TranslateAnimation(contentFrameWidth, 0, 0, 0);
                        slideRight.setDuration(animateTime);
                        slideRight.setFillEnabled(true);
                        return slideRight;
                    }
                    else
                    {
                        TranslateAnimation slideLeft = new TranslateAnimation(-contentFrameWidth, 0, 0, 0);
                        slideLeft.setDuration(animateTime);
                        slideLeft.setFillEnabled(true);
                        return slideLeft;
                    }
                }
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onDestroyView()
    {
        // Cleanup FragmentHandler
        if(this.fragmentHandler != null)
        {
            // The child handler is torn down first, while the activity and rootView are still set.
            this.fragmentHandler.onDestroy();
            this.fragmentHandler = null;
        }

        // Haal de inflater leeg
        inflater                      = null;

        // Cleanup activity
        activity                      = null;

        // Frament Listener
        fragmentListener              = null;

        // onClick listeners
        onClickListenerBackAction     = null;
        stopClickActionsInBelowViewsOnTouchListener = null;

        // Self
        self                          = null;

        // Apptekst
        appTekstenHandler             = null;

        // Tijdelijk opgeslagen bestanden verwijderen
        deleteSelectedFile();
        // The temporary copies are deleted before their paths are cleared, because the delete
        // helpers read those paths to find the files.
        deleteSelectedImage();

        // Tijdelijk opgeslagen bestand
        selectedImage                 = null;
        selectedImageName             = null;

        // Tijdelijk opgeslagen bestand
        selectedFile                 = null;
        selectedFileName             = null;

        // Cleanup root view
        if(this.rootView != null)
        {
            // Drawables are unbound from the whole view tree before the reference is dropped.
            BaseModel.unbindDrawables(this.rootView);
        }

        // Cleanup root view
        rootView                      = null;

        super.onDestroyView();
    }

    /* Permissions */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        boolean doNotCallAncestor = true;

        // This local copy is captured by the delayed runnable below; the field self is set to null
        // in onDestroyView.
        final BaseFragment self = this;

        if(currentRequestPermissionClass != null)
        {
            if(currentRequestPermissionClass.equals(self.getClass().getCanonicalName()))
            {
                // Both the camera flow and createImageFile request permissions under this code, so
                // a grant reruns getImageFromCamera; only grantResults[0] is checked, which for
                // the combined request is the storage permission.
                if(requestCode == DefaultValues.REQUEST_WRITE_EXTERNAL_STORAGE_FOR_IMAGE_CAPTURE)
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        self.getImageFromCamera();
                    }
                }
                else if(requestCode == DefaultValues.REQUEST_READ_EXTERNAL_STORAGE_FOR_FILE_SELECTION)
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        // The file picker is started 200 ms later through the model's postDelayed
                        // instead of directly inside this callback.
                        SchoolpraatBloggerModel.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                self.getFileFromDevice();
                            }
                        }, 200);
                    }
                }
                else
                {
                    // Any other code from a matching class goes to the permissionsResult hook; the
                    // two codes above are consumed here even when the permission was denied.
                    self.permissionsResult(requestCode, permissions, grantResults);
                }
            }
            else
            {
                // A result meant for another class, or one with no recorded requester, is passed
                // on to the child handler and then to super.
                doNotCallAncestor = false;
            }
        }
        else
        {
            doNotCallAncestor = false;

        }

        if(!doNotCallAncestor)
        {
            if(fragmentHandler != null)
            {
                fragmentHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStart()
    {
        // The listener is told that the fragment has loaded before super.onStart runs.
        if(this.fragmentListener != null)
        {
            this.fragmentListener.fragmentHasLoaded();
        }

        super.onStart();
    }

    public void setAnimateDirection(final int animateDirection)
    {
        // onCreateDirection takes only the value from the first call that finds it at 0. For
        // example, setAnimateDirection(AnimateRight) followed by setAnimateDirection(AnimateLeft)
        // makes the fragment enter from the right and leave to the left.
        if(onCreateDirection == 0)
        {
            onCreateDirection = animateDirection;
        }

        this.animateDirection = animateDirection;
    }

    public void setFragmentListener(final FragmentListener fragmentListener)
    {
        this.fragmentListener = fragmentListener;
    }

    /* Start een activity zonder parameters */
    @Override
    public void startActivity(Intent intent)
    {
        // Starts go through BaseActivity's main-thread helpers; without an attached activity the
        // request is dropped silently.
        if(activity != null)
        {
            activity.startActivityOnMainThread(intent);
        }
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode)
    {
        if(activity != null)
        {
            activity.startActivityForResultOnMainThread(intent, requestCode);
        }
    }

    /**
     * Extra overload that passes clearTopParameter on to the activity helper; getImageFromCamera
     * uses it with true.
     */
    public void startActivityForResult(final Intent intent, final int requestCode, final boolean clearTopParameter)
    {
        if(activity != null)
        {
            activity.startActivityForResultOnMainThread(intent, requestCode, clearTopParameter);
        }
    }

    public void startRequestPermission(final String permission, final int requestCode)
    {
        startRequestPermission(new String[]
                {
                        permission
                }, requestCode);
    }

    public void startRequestPermission(final String[] permissions, final int requestCode)
    {
        // Recorded before the request so that onRequestPermissionsResult can recognise the answer
        // as belonging to this class; a later request from another class overwrites it.
        currentRequestPermissionClass = getClass().getCanonicalName();
        requestPermissions(permissions, requestCode);
    }

    public void startService(final Intent intent)
    {
        if(activity != null)
        {
            activity.startService(intent);
        }
    }

    public void stopService(final Intent intent)
    {
        if(activity != null)
        {
            activity.stopService(intent);
        }
    }
    /* Beschikbare API's */
    @Override
    public void fragmentHasLoaded()
    {

    }

    /**
     * Does nothing when the fragment has no activity.
     */
    protected void backAction()
    {
        if(activity != null)
        {
            activity.onBackPressed();
        }
    }

    protected void backActionThreadSafe()
    {
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable checks activity again because onDestroyView can set it to null
                // before the UI thread runs it.
                if (activity != null)
                {
                    activity.onBackPressed();
                }
            }
        };

        if(activity != null)
        {
            // Posts only while the status is between 1 and 4 (create, start, resume, running);
            // paused, stopped or destroyed activities get no back press.
            if ((activity.getActivityStatus() <= ACTIVITY_ISRUNNING))
            {
                activity.runOnUiThread(runnable);
            }
        }
    }

    /**
     * attachToRoot is false, so the container only supplies layout parameters and the inflated
     * layout root is returned unattached.
     */
    protected View createView(final int layoutID, final LayoutInflater inflater, final ViewGroup container)
    {
        return inflater.inflate(layoutID, container, false);
    }

    /**
     * Deletes the cache copy and clears its path and name; the boolean returned by delete is not
     * checked.
     */
    protected void deleteSelectedFile()
    {
        if(isSelectedFile())
        {
            File file = new File(selectedFile);
            file.delete();
            selectedFile = null;
            selectedFileName = null;
        }
    }

    protected void deleteSelectedImage()
    {
        if(isSelectedImage())
        {
            File file = new File(selectedImage);
            file.delete();
            selectedImage = null;
            selectedImageName = null;
        }
    }

    /**
     * Hook called after setSelectedFile has stored a new copy; this version only logs.
     */
    protected void fileSelected()
    {
        SchoolpraatBloggerModel.log("onActivityResult -> fileSelected");
    }

    /* Helper functies */
    /* Helper functies die super shortcuts zijn naar de creators */
    protected <T extends View> T findViewById(final int id)
    {
        // Returns null before onActivityCreated and after onDestroyView, while rootView is not
        // set.
        if(rootView != null)
        {
            return rootView.findViewById(id);
        }
        else
            return null;
    }

    protected AppTekst getAppTekst(final int id)
    {
        // Returns null until onActivityCreated has fetched the handler from Factory, and again
        // after onDestroyView.
        if(appTekstenHandler != null)
        {
            return (AppTekst) appTekstenHandler.getObjectByID(id);
        }
        else
            return null;
    }

    protected Bundle getArgumentsForNextFragment()
    {
        // Missing arguments become an empty Bundle, and the result is always a new Bundle built
        // from the current one, so adding or removing keys for the next fragment leaves this
        // fragment's own arguments unchanged.
        Bundle result = getArguments();

        if(result == null)
        {
            result = new Bundle();
        }

        result = new Bundle(result); // maakt een nieuwe kopie

        return result;
    }

    // Verkrijg de Bundle van de Huidige fragment als er geen nieuwe wordt toegevoegd
    protected Bundle getCurrentFragmentBundle()
    {
        Bundle result = null;

        if(fragmentListener != null)
        {
            result = fragmentListener.getCurrentFragmentBundle();
        }

        return result;
    }

    protected void getFileFromDevice()
    {
        // Accepts any MIME type but only documents that can be opened as a stream.
        Intent dataIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        dataIntent.setType("*/*");
        dataIntent.addCategory(Intent.CATEGORY_OPENABLE);

        if(activity != null)
        {
            activity.setStopTheFinishOfAnActiviy(true);
            // The class name is recorded before starting, so that onActivityResult claims the
            // REQUEST_FILE_SELECT result.
            currentRequestClass = getClass().getCanonicalName();
            startActivityForResult(dataIntent, DefaultValues.REQUEST_FILE_SELECT);
        }
    }

    protected void getImageFromCamera()
    {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Nothing happens when no installed app handles image capture or the fragment is detached.
        if ((activity != null) && (pictureIntent.resolveActivity(activity.getPackageManager()) != null))
        {
             // Create the File where the photo should go
             File photoFile = null;

            try {
                // createImageFile returns null when it had to start a storage permission request,
                // when there is no context, or when the directory is unusable; the permission
                // result then calls this method again.
                photoFile = createImageFile(true);
            } catch (IOException ex)
            {
                // Error occurred while creating the File
                ex.printStackTrace();
            }

            // Continue only if the File was successfully created
            if ((photoFile != null))
            {
                // The camera permission is requested under the image-capture code, so a grant
                // leads straight back into this method.
                if(!isPermissionGranted(Manifest.permission.CAMERA))
                {
                    startRequestPermission(Manifest.permission.CAMERA,DefaultValues.REQUEST_WRITE_EXTERNAL_STORAGE_FOR_IMAGE_CAPTURE);
                    return; // stop hier
                }

                selectedImageFromCamera = true;
                activity.setStopTheFinishOfAnActiviy(true);

                // The photo file is shared through FileProvider under this authority;
                // getUriForFile only succeeds when a provider with that authority is configured
                // for the app.
                Uri photoURI = FileProvider.getUriForFile(activity, "com.elrerel.schoolblogger.FileProvider", photoFile);

                // EXTRA_OUTPUT makes the camera app write the full image to that URI, and the
                // grant flags give it read and write access to it.
                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                pictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                currentRequestClass = getClass().getCanonicalName();
                startActivityForResult(pictureIntent, DefaultValues.REQUEST_IMAGE_CAPTURE, true);
            }
        }
    }

    protected void getImageFromLibrary()
    {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);

        // activity is used here without a null check, so this method must only be called while the
        // fragment is attached.
        if(pickIntent.resolveActivity(activity.getPackageManager()) != null)
        {
            selectedImageFromCamera = false;

            activity.setStopTheFinishOfAnActiviy(true);

            // Limits the picker to image MIME types.
            pickIntent.setType("image/*");
            currentRequestClass = getClass().getCanonicalName();
            startActivityForResult(pickIntent, DefaultValues.REQUEST_IMAGE_SELECT);
        }
    }

    protected int getLastSelectedIndex()
    {
        int result = 0;

        if(fragmentListener != null)
        {
            // Indices are stored per simple class name, so every fragment of one class shares a
            // single index; the result is 0 when there is no listener.
            result = fragmentListener.getLastSelectedIndex(this.getClass().getSimpleName());
        }

        return result;
    }

    protected boolean hasFragmentLoadedInBacklog(final Class<?> fragment)
    {
        boolean result = false;

        if(fragmentListener != null)
        {
            result = fragmentListener.hasFragmentLoadedInBacklog(fragment);
        }

        return result;
    }

    protected void imageSelected()
    {
        SchoolpraatBloggerModel.log("onActivityResult -> imageSelected");
    }

    protected boolean isSelectedFile()
    {
         // An empty string counts as no selection, the same as null.
         return (selectedFile != null) && (!selectedFile.isEmpty());
    }

    protected boolean isSelectedImage()
    {
        return (selectedImage != null) && (!selectedImage.isEmpty());
    }

    protected void loadFragment(final Class<?> fragmentClass)
    {
        loadFragment(null, fragmentClass);
    }

    /**
     * Navigates inside this fragment's own child container and does nothing until
     * setContentFrameID has created the handler; nextFragment instead goes through the parent's
     * listener.
     */
    protected void loadFragment(final Bundle bundle, final Class<?> fragmentClass)
    {
        if(fragmentHandler != null)
        {
            fragmentHandler.nextFragment(bundle, fragmentClass);
        }
    }

    /* Makers */
    public KnoppenOverlay makeAlertViewWithOnlyAnOKButtonForForgottenFields(final String aOptionalButtonText)
    {
        return makeAlertViewWithOnlyAnOKButtonForForgottenFields(DefaultValues.APP_TEXT_ID_REQUIRED_FIELDS_NOT_FILLED_IN, aOptionalButtonText);
    }

    public KnoppenOverlay makeAlertViewWithOnlyAnOKButtonForForgottenFields(final int appTekstID, final String aOptionalButtonText)
    {
        return makeAlertViewWithOnlyAnOKButtonForForgottenFields(appTekstID, aOptionalButtonText, null);
    }

    public KnoppenOverlay makeAlertViewWithOnlyAnOKButtonForForgottenFields(final int appTekstID, final String aNeutralText, final DialogInterface.OnClickListener neutralDelegate)
    {
        KnoppenOverlay result = null;

        // Title and message come from the AppTekst with this id; when it cannot be found, no
        // overlay is built and null is returned.
        AppTekst appTekst = getAppTekst(appTekstID);

        if(appTekst != null)
        {
            result = makeAlertViewWithOnlyAnOKButtonForForgottenFields(appTekst.getTitel(), appTekst.getTekst(), aNeutralText, neutralDelegate);
        }

        return result;
    }

    public KnoppenOverlay makeAlertViewWithOnlyAnOKButtonForForgottenFields(final String aTitle, final String aMessage, final String aNeutralText)
    {
        return makeAlertViewWithOnlyAnOKButtonForForgottenFields(aTitle, aMessage, aNeutralText, null);
    }

    public KnoppenOverlay makeAlertViewWithOnlyAnOKButtonForForgottenFields(final String aTitle, final String aMessage, final String aNeutralText, final DialogInterface.OnClickListener neutralDelegate)
    {
        // Every overload ends here; the overlay itself is built by BaseModel.
        KnoppenOverlay result = BaseModel.makeAlertViewWithOnlyAnOKButton(aTitle, aMessage, aNeutralText, neutralDelegate);

        return result;
    }

    /* Aanvraag een nieuwe Fragment */
    protected void nextFragment(final Class<?> fragmentClass)
    {
        nextFragment(null, fragmentClass);
    }

    protected void nextFragment(final Bundle bundle, final Class<?> fragmentClass)
    {
        if(fragmentListener != null)
        {
            fragmentListener.nextFragment(bundle, fragmentClass);
        }
    }

    protected void nextFragmentAndRemoveAllFragments(final Class<?> fragmentClass)
    {
        nextFragmentAndRemoveAllFragments(null, fragmentClass);
    }

    protected void nextFragmentAndRemoveAllFragments(final Bundle bundle, final Class<?> fragmentClass)
    {
        if(fragmentListener != null)
        {
            // The listener's stored fragments are cleared first and the navigation is requested
            // afterwards; with no listener, neither happens.
            fragmentListener.removeAllStoredFragments(this);
            fragmentListener.nextFragment(bundle, fragmentClass);
        }
    }

    /* Aanvraag een nieuwe Fragment en verwijder de huidige */
    protected void nextFragmentAndRemoveSelf(final Class<?> fragmentClass)
    {
        // doe de actie
        nextFragmentAndRemoveSelf(null, fragmentClass);
    }

    protected void nextFragmentAndRemoveSelf(final Bundle bundle, final Class<?> fragmentClass)
    {
        // Listener aanwezig
        if(fragmentListener != null)
        {
            fragmentListener.nextFragmentAndRemoveSelf(bundle, fragmentClass);
        }
    }

    /* Aanvraag een vorige Fragment */
    protected void previousFragment(final Class<?> fragmentClass)
    {
        previousFragment(null, fragmentClass);
    }

    protected void previousFragment(final Bundle bundle, final Class<?> fragmentClass)
    {
        if(fragmentListener != null)
        {
            fragmentListener.previousFragment(bundle, fragmentClass);
        }
    }

    protected void previousFragmentAndRemoveAllFragments(final Class<?> fragmentClass)
    {
        previousFragmentAndRemoveAllFragments(null, fragmentClass);
    }

    protected void previousFragmentAndRemoveAllFragments(final Bundle bundle, final Class<?> fragmentClass)
    {
        if(fragmentListener != null)
        {
            // Same order as nextFragmentAndRemoveAllFragments: clear the stored fragments, then
            // navigate back.
            fragmentListener.removeAllStoredFragments(this);
            fragmentListener.previousFragment(bundle, fragmentClass);
        }
    }

    protected void previousFragmentAndRemoveSelf(final Class<?> fragmentClass)
    {
        previousFragmentAndRemoveSelf(null, fragmentClass);
    }

    protected void previousFragmentAndRemoveSelf(final Bundle bundle, final Class<?> fragmentClass)
    {
        // Listener aanwezig
        if(fragmentListener != null)
        {
            fragmentListener.previousFragmentAndRemoveSelf(bundle, fragmentClass);
        }
    }

    protected void removeStoredFragmentsUntilFirstOccurenceOfFragment(final BaseFragment onFragment, final Class<?> certainFragmentclass)
    {
        // verwijder de bestaande fragmenten tot een bepaald Fragment
        if(fragmentListener != null)
        {
            fragmentListener.removeStoredFragmentsUntilFirstOccurenceOfFragment(onFragment, certainFragmentclass);
        }
    }

    /**
     * Trims the stored fragments first, then triggers one back press through the activity.
     */
    protected void removeStoredFragmentsUntilFirstOccurenceOfFragmentAnddoBackAction(BaseFragment onFragment, final Class<?> certainFragmentclass)
    {
        // Verwijder Fragmenten
        removeStoredFragmentsUntilFirstOccurenceOfFragment(onFragment, certainFragmentclass);

        // Ga 1 terug
        backAction();
    }

    /**
     * The runnable is dropped silently when no activity is attached.
     */
    protected void runOnUiThread(final Runnable runnable)
    {
        // Methode om te draaien op de main thread.
        if(activity != null)
        {
            activity.runOnUiThread(runnable);
        }
    }

    protected void setContentFrameID(final int containerID)
    {
        // maak een handler aan
        if(containerID > 0)
        {
            // Only positive container ids create a handler. The current rootView is passed in, so
            // this call belongs after onActivityCreated, and the handler works with the child
            // fragment manager for nested fragments.
            this.fragmentHandler = new FragmentHandler(containerID, this, rootView, getChildFragmentManager());
        }
    }

    protected void setCurrentFragmentBundle(final Bundle bundle)
    {
        // Listener aanwezig
        if(fragmentListener != null)
        {
            fragmentListener.setCurrentFragmentBundle(bundle);
        }
    }

    protected void setOnClickListener(final int rid, final View.OnClickListener onClickListener)
    {
        // Ids with no matching view under rootView are skipped without error.
        View view = findViewById(rid);

        if(view != null)
        {
            setOnClickListener(view, onClickListener);
        }
    }

    protected void setOnClickListener(final View view, final View.OnClickListener onClickListener)
    {
        BaseModel.setOnClickListener(view, onClickListener);
    }

    protected void setSelectedIndex(final int index)
    {
        if(fragmentListener != null)
        {
            // Counterpart of getLastSelectedIndex, keyed by the simple class name in the same way.
            fragmentListener.setLastSelectedIndex(this.getClass().getSimpleName(), index);
        }
    }

    protected void showPushMessageIfavailable(final boolean forceShowMainView)
    {
        if(activity != null)
        {
            activity.showPushMessageIfavailable( forceShowMainView);
        }
    }

    /**
     * Runs once from the global layout listener and passes the moment on to the child handler; an
     * override that does not call super skips that forward.
     */
    protected void viewWidthAndHeightAreNowAvailable()
    {
        if(fragmentHandler != null)
        {
            fragmentHandler.viewWidthAndHeightAreNowAvailable();
        }
    }

    /**
     * Empty hook that receives permission results for codes other than the two handled in
     * onRequestPermissionsResult.
     */
    protected void permissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {

    }

    /* OnClick */
    protected View.OnClickListener onClickListenerBackAction = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Ready-made listener that triggers the activity's back press; onDestroyView sets it
            // to null.
            if(activity != null)
            {
                activity.onBackPressed();
            }
        }
    };

    // Vangt alle aanrakingen af zodat onderliggende views niet reageren
    protected View.OnTouchListener stopClickActionsInBelowViewsOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            return true;
        }
    };

    /* Selected Image */
    private void getSelectedFileFromLibrary(Intent data)
    {
        if(activity != null)
        {
            // data is the result intent, and the scheme of its URI decides how the display name is
            // found.
            Uri uri = data.getData();

            if ((uri != null) && (uri.getScheme() != null))
            {
                // For content URIs the display name comes from the OpenableColumns.DISPLAY_NAME
                // column of the first row; the URI string is passed on and reopened in
                // setSelectedFile.
                if (uri.getScheme().equals("content"))
                {
                    Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);

                    if (cursor != null)
                    {
                        cursor.moveToFirst();
                        String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        setSelectedFile(uri.toString(), displayName);
                        cursor.close();
                    }
                }

                else if (uri.getScheme().equals("file"))
                {
                    setSelectedFile(uri.toString(), uri.getLastPathSegment());
                }
            }
        }
    }

    private void getSelectedImageFromLibrary(Intent data)
    {
        if(activity != null)
        {
            Uri imageUri = data.getData();

             if (imageUri != null)
            {
                try {

                    // The display name is read from the provider first, then the image bytes are
                    // opened as a stream and copied.
                    Cursor cursor = activity.getContentResolver().query(imageUri, null, null, null, null);

                    if (cursor != null)
                    {
                        cursor.moveToFirst();
                        selectedImageName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        cursor.close();
                    }

                    // The stream is handed to setSelectedImage, whose try-with-resources closes
                    // it.
                    InputStream inputStream = activity.getContentResolver().openInputStream(imageUri);

                    if(inputStream != null)
                    {
                        setSelectedImage(inputStream);
                    }

                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setSelectedFile(final String inputFileName, final String inputFileNameVisible)
    {
        // Null or empty input leaves the current selection untouched.
        if((inputFileName != null) && (!inputFileName.isEmpty()))
        {
            InputStream inputStream = null;
            FileOutputStream fos    = null;
            int length              = 0;
            // Copies in 8 KB chunks, since 8 * 1024 gives 8192 bytes.
            byte[] buffer           = new byte[8 * 1024];

            // The copy gets a random unique name in the app cache directory, so the picked file's
            // own name survives only in selectedFileName.
            String outputFileName   = SchoolpraatBloggerModel.getRandomUniqeID();
            String outputFile       = SchoolpraatBloggerModel.getCacheDir() + "/" + outputFileName;

            try
            {
                // Content URI strings are reopened through the content resolver; anything else is
                // treated as a file URI, and its path is opened directly.
                if(inputFileName.startsWith("content"))
                {
                    inputStream = activity.getContentResolver().openInputStream(Uri.parse(inputFileName));
                }
                else
                {
                    File file = new File(Uri.parse(inputFileName).getPath());
                    inputStream = new FileInputStream(file.getAbsolutePath());
                }

                if(inputStream != null)
                {
                    fos = new FileOutputStream(outputFile);

                    // read returns -1 at the end of the stream, which ends the loop; a 0-length
                    // read just writes nothing.
                    while((length = inputStream.read(buffer)) >= 0)
                    {
                        fos.write(buffer, 0, length);
                    }

                    fos.close();
                    inputStream.close();

                    // The previous copy is deleted only after the new one has been written
                    // completely.
                    deleteSelectedFile();

                    selectedFile = outputFile;
                    selectedFileName = inputFileNameVisible;
                    // The extension is taken from the display name, not from the random cache
                    // name.
                    selectedFileExtension = SchoolpraatBloggerModel.getFileExtension(inputFileNameVisible, true);

                    // Runs only after a successful copy; on an exception the hook is not called.
                    fileSelected();
                }

            }

            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // A failed copy leaves no stream open; closing twice does nothing.
                try
                {
                    if(fos != null) fos.close();
                    if(inputStream != null) inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setSelectedImage(final File imageFile, final boolean deleteFile)
    {
        if((imageFile != null) && (imageFile.isFile()))
        {
            try
            {
                // The name follows the pattern JPEG_yyyyMMdd_HHmmss.jpg, built from the current
                // time in the device's default locale and set before the copy starts.
                selectedImageName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
                // This FileInputStream is closed by setSelectedImage(InputStream).
                setSelectedImage((new FileInputStream(imageFile)));
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }

            if(deleteFile)
            {
                // The source file is deleted even when opening it for the copy failed.
                imageFile.delete();
            }
        }
    }

    private void setSelectedImage(final InputStream inputStream)
    {
        if(inputStream != null)
        {
            int length         = 0;
            byte[] buffer      = new byte[8 * 1024];

            String outputFileName  = SchoolpraatBloggerModel.getRandomUniqeID();
            // Uses the same cache-copy scheme as setSelectedFile: a random unique name in the
            // cache directory.
            String outputFile      = SchoolpraatBloggerModel.getCacheDir() + "/" + outputFileName;

            // Both streams are closed even when the copy fails.
            try (inputStream; FileOutputStream fos = new FileOutputStream(outputFile))
            {
                while ((length = inputStream.read(buffer)) >= 0)
                {
                    fos.write(buffer, 0, length);
                }

                fos.close();
                inputStream.close();

                // The old copy is removed only once the new copy has been written completely.
                deleteSelectedImage();

                selectedImage = outputFile;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // The memory cache clear and the imageSelected hook run whether or not the copy
            // succeeded.
            ImageManager.clearMemoryCache();

            imageSelected();
        }
    }

    /* Create */
    private File createImageFile(final boolean useCamera) throws IOException
    {
        // Get context
        Context context =  SchoolpraatBloggerModel.getApplicationContext();

        // Without an application context, no file is made and null is returned.
        if(context == null)
        {
            SchoolpraatBloggerModel.log("BaseFragment - createImageFile -> context == null");
            return null;
        }

        File storageDir = null;

        // Onder Android 13 is schrijfrechten op externe opslag nodig
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            // When the permission is missing, a request is started and null is returned, so
            // getImageFromCamera stops until the permission result calls it again.
            if (!isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                if(useCamera)
                {
                    startRequestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, DefaultValues.REQUEST_WRITE_EXTERNAL_STORAGE_FOR_IMAGE_CAPTURE);
                }
                else
                {
                    startRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,DefaultValues.REQUEST_WRITE_EXTERNAL_STORAGE_FOR_IMAGE_CAPTURE);
                }
                return null; // stop, verder gaan we niet
            }

            // Uses the app-specific external pictures directory on older versions, and the
            // internal cache directory from Android 13 onward.
            storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        else
        {
            storageDir = context.getCacheDir();
        }

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // createTempFile inserts a generated number between this prefix and the .jpg suffix, so
        // repeated calls within the same second still get distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";

        // Zet de directory
        if ((storageDir == null) || ((!storageDir.exists() && !storageDir.mkdirs()))) // kijken of de map bestaat, anders een nieuwe maken
        {
            // Reached when the directory is null, or does not exist and cannot be created; the
            // path is logged when it is known.
            SchoolpraatBloggerModel.log("BaseFragment - createImageFile -> !storageDir.mkdirs()");
            if(storageDir != null)
            {
                SchoolpraatBloggerModel.log("BaseFragment - createImageFile -> storageDir: " + storageDir.getAbsolutePath());
            }
            return null;
        }
        else
        {
            File image = File.createTempFile(imageFileName,  /* prefix */ ".jpg", /* suffix */ storageDir /* directory */);
            // Kept in the static field so that onActivityResult can find the photo after the
            // camera app returns.
            currentPhotoPath = image.getAbsolutePath();

            return image;
        }
    }
}
