package com.elrerel.defaultClasses;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elrerel.listeners.FragmentListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Class to handle fragments more easy
 */
public class FragmentHandler implements FragmentListener{

	/**
	 * Parallel lists: the same index in fragmentsLoaded and fragmentsLoadedStoredBundels is one
	 * backlog entry, so every add or remove must touch both lists together.
	 */
	private ArrayList<Class <? extends BaseFragment>> fragmentsLoaded = null;
	private ArrayList<Bundle> fragmentsLoadedStoredBundels = null;
	/**
	 * Keyed by fragment simple class name; a name with no entry reads as index 0.
	 */
	private HashMap<String,Integer> selectedIndexes = null;
	private BaseFragment currentlyLoadedFragment = null;
	private int widthContentFrame = 0;

	private int contentFrameID = 0;
	private FrameLayout contentFrame = null;
	private View rootView = null;
	private FragmentManager fragmentManager = null;
	private FragmentHasLoadedListener fragmentHasLoadedListener = null;


	/**
	 * Constructor
	 * @param contentFrameID: FrameLayout id in which the fragments need to be loaded.
	 * @param rootView: From which view the contentFrame FrameLayout should be taken.
	 */
	public FragmentHandler(int contentFrameID, View rootView, FragmentManager fragmentManager) {
		super();
		setup(contentFrameID, null, rootView, fragmentManager);
	}
	public FragmentHandler(int contentFrameID, FragmentHasLoadedListener fragmentHasLoadedListener, View rootView, FragmentManager fragmentManager) {
		super();
		setup(contentFrameID, fragmentHasLoadedListener, rootView, fragmentManager);
	}

	public interface FragmentHasLoadedListener{
		void fragmentHasLoaded();
	}

	private void setup(int contentFrameID, FragmentHasLoadedListener fragmentHasLoadedListener, View rootView, FragmentManager fragmentManager){
		this.contentFrameID = contentFrameID;
		this.fragmentHasLoadedListener = fragmentHasLoadedListener;
		this.rootView = rootView;
		this.fragmentManager = fragmentManager;

		this.fragmentsLoaded = new ArrayList<Class<? extends BaseFragment>>();
		this.fragmentsLoadedStoredBundels = new ArrayList<Bundle>();
		this.selectedIndexes = new HashMap<String, Integer>();

		// Runs only when a root view and a positive id are given. contentFrameID must resolve to a
		// FrameLayout inside rootView, because the cast and setId below rely on it.
		if(this.rootView != null && contentFrame == null && contentFrameID > 0) {
			this.contentFrame = (FrameLayout)this.rootView.findViewById(contentFrameID);

			//Mag niet te dicht bij de id liggen die je als layout id zou kunnen gebruiken in android
			// Dus zet deze id maar wat hoger dan de life size men heeft in de resources.designer
			int idAddedOnNumber = 0xFFFFFF;
			boolean found = false;

			Random random = new Random();
			while(!found){
				// nextInt(bound) returns 0 to bound - 1, so randomID falls in 0xFFFFFF (16777215)
				// to 2147483646. The loop repeats until no view in rootView uses the id, so
				// replace() later hits only this frame.
				int randomID = random.nextInt(Integer.MAX_VALUE - idAddedOnNumber) + idAddedOnNumber;
				if(rootView.findViewById(randomID) == null){
					this.contentFrame.setId(randomID);
					this.contentFrameID = randomID;
					found = true;
				}
			}
		}
	}

	/**
	 * To be called when you want to go to another fragment.
	 * @param bundle: An intial bundle (can be null).
	 * @param newFragmentClass: The class you want to instantiate in a fragment.
	 */
	public void nextFragment(Bundle bundle, Class<?> newFragmentClass){
		// Going forward, the leaving fragment gets direction 1 and the new one gets 2.
		// previousFragment uses the reverse.
		if(currentlyLoadedFragment != null){
			currentlyLoadedFragment.setAnimateDirection(BaseFragment.AnimateLeft);
		}

		// instantiateFragment may return null; loadFragment then changes nothing.
		loadFragment(instantiateFragment(bundle, newFragmentClass), BaseFragment.AnimateRight);
	}

	/**
	 * To be called when you want to go to another fragment and the current fragment must be immediately
	 * removed from the backlog.
	 * @param bundle: An intial bundle (can be null).
	 * @param newFragmentClass: The class you want to instantiate in a fragment.
	 */
	public void nextFragmentAndRemoveSelf(Bundle bundle, Class<?> newFragmentClass){
		// Drops the current backlog entry first, so the new fragment takes its slot and backAction
		// skips over it.
		removeCurrentFragment();
		nextFragment(bundle, newFragmentClass);
	}

	/**
	 * To be called when you want to go to another fragment.
	 * @param bundle: An intial bundle (can be null).
	 * @param newFragmentClass: The class you want to instantiate in a fragment.
	 */
	public void previousFragment(Bundle bundle, Class<?> newFragmentClass){
		if(currentlyLoadedFragment != null){
			currentlyLoadedFragment.setAnimateDirection(BaseFragment.AnimateRight);
		}

		loadFragment(instantiateFragment(bundle, newFragmentClass), BaseFragment.AnimateLeft);
	}

	/**
	 * To be called when you want to go to another fragment and the current fragment must be immediately
	 * removed from the backlog.
	 * @param bundle: An intial bundle (can be null).
	 * @param newFragmentClass: The class you want to instantiate in a fragment.
	 */
	public void previousFragmentAndRemoveSelf(Bundle bundle, Class<?> newFragmentClass){
		removeCurrentFragment();
		previousFragment(bundle, newFragmentClass);
	}

	/**
	 * Instantiates a fragment and sets it bundle if the instantiation was successful.
	 *
	 * @return: The instantiated fragment or null.
	 */
	private BaseFragment instantiateFragment(Bundle bundle, Class<?> newFragmentClass){
		BaseFragment newFragment = null;

		Constructor<?> constructor = null;
		try {
			constructor = newFragmentClass.getConstructor();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		if(constructor != null){

			try {
				newFragment = (BaseFragment) constructor.newInstance();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			if(newFragment != null){
				newFragment.setFragmentListener(this);
				// These arguments are what loadFragment stores in the backlog and what backAction
				// later replays.
				newFragment.setArguments(bundle);
			}
		}

		return newFragment;
	}

	/**
	 * Remove the last added fragment from memory.
	 * <br><b>Warning: &nbsp;</b>Always call removeCurrentFragment before you call loadFragment, otherwise the first time
	 * you call nextFragementAndRemoveSelf or previousFragmentAndRemoveSelf the fragment will not be removed.
	 */
	private void removeCurrentFragment(){
		// An empty backlog is left untouched.
		if(this.fragmentsLoaded.size() >= 1){
			this.fragmentsLoaded.remove(this.fragmentsLoaded.size() - 1);
			this.fragmentsLoadedStoredBundels.remove(this.fragmentsLoadedStoredBundels.size() - 1);
		}
	}

	/**
	 * Load a new fragment
	 * @param fragment: The fragment to be loaded.
	 * @param animateDirection: The animate direction set on the loaded fragment.
	 */
	private void loadFragment(BaseFragment fragment, int animateDirection){
		// The keyboard is closed before every transition, even one that ends up not loading.
		BaseModel.closeOnScreenKeyboard();
		
		if(this.rootView != null && this.fragmentManager != null && fragment != null){
			// If the frame is no longer in the view tree, neither the backlog nor
			// currentlyLoadedFragment changes.
			if(rootView.findViewById(this.contentFrameID) != null){
				try{
					//Werk backlog bij.
					this.fragmentsLoaded.add(fragment.getClass());
					this.fragmentsLoadedStoredBundels.add(fragment.getArguments());
					this.currentlyLoadedFragment = fragment;

					currentlyLoadedFragment.setAnimateDirection(animateDirection);

					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(contentFrameID, this.currentlyLoadedFragment);
					// commit() throws IllegalStateException once the activity state has been
					// saved; here the exception is only printed.
					fragmentTransaction.commit();
				}
				catch(IllegalStateException exception){
					exception.printStackTrace();
				}
			}
		}
	}

	/**
	 * Function to handle the back button being pressed in relation to fragments.
	 * @return: true if the app must be closed now AND the super method must be called or false
	 * if the app must not be closed. So: 1.) Do on anything in backButtonPressed2 that needs
	 * to be done, 2.) if returnvalue = true: call super.onBackPressed.
	 */
	public boolean backAction(){
		boolean closeApp = false;

		if(this.fragmentsLoaded.size() > 1){
			boolean pressed = true;
			int animateDirection = 0;
			int nextAnimateDirection = BaseFragment.AnimateRight;

			if(this.currentlyLoadedFragment != null){
				// The fragment can refuse the back press by returning false; nothing is popped
				// then.
				pressed = this.currentlyLoadedFragment.backButtonPressedActivity();

				if(pressed){
					animateDirection = currentlyLoadedFragment.getAnimateDirection();
					// Reverses the current direction: 1 becomes 2, 2 becomes 1, anything else
					// becomes 2.
					nextAnimateDirection = currentlyLoadedFragment.getAnimateDirection() == BaseFragment.AnimateLeft ? BaseFragment.AnimateRight : (currentlyLoadedFragment.getAnimateDirection() == BaseFragment.AnimateRight ? BaseFragment.AnimateLeft : BaseFragment.AnimateRight);

					//Nu verwijderen we de geroepen selectie index voor het laden van deze fragment,
					//zodat we, als de fragment terug geladen wordt (door te navigeren), deze vreemde selectie niet nog een keer in zullen laden.
					setLastSelectedIndex(this.currentlyLoadedFragment.getClass().getSimpleName(), 0);
				}
			}

			if(pressed == true){
				BaseFragment fragment = null;

				if(this.fragmentsLoaded.size() == 1){
					fragment = instantiateFragment(this.fragmentsLoadedStoredBundels.remove(0), this.fragmentsLoaded.remove(0));
				}
				else{
					// The first pair of removals drops the current entry and the second pops the
					// previous one, which loadFragment pushes again. Example: [A,B,C] becomes [A],
					// then loading B gives [A,B].
					this.fragmentsLoaded.remove(this.fragmentsLoaded.size() - 1);
					this.fragmentsLoadedStoredBundels.remove(this.fragmentsLoadedStoredBundels.size() - 1);

					Bundle bundle = this.fragmentsLoadedStoredBundels.remove(this.fragmentsLoadedStoredBundels.size() - 1);
					Class<?> fragmentType = this.fragmentsLoaded.remove(this.fragmentsLoaded.size() - 1);

					fragment = instantiateFragment(bundle, fragmentType);
				}

				if(fragment != null){
					loadFragment(fragment, nextAnimateDirection);
					// Must follow loadFragment, which has just set nextAnimateDirection on the
					// fragment; this overwrites it with the leaving fragment's direction.
					fragment.setAnimateDirection(animateDirection);
				}
			}
		}
		else{
			// With one entry or none, the current fragment decides; with no fragment at all, the
			// app closes.
			if(currentlyLoadedFragment != null){
				closeApp = currentlyLoadedFragment.backButtonPressedActivity();
			}
			else{
				closeApp = true;
			}
		}

		return closeApp;
	}

	/**
	 * Check if a fragment is already loaded some time ago.
	 * @param newFragmentClass: The fragementClass you need to look for.
	 * @return: True if the fragment was already loaded, otherwise false.
	 */
	public boolean hasFragmentLoadedInBacklog(Class<?> newFragmentClass){
		if(this.fragmentsLoaded != null && this.fragmentsLoaded.size() > 0){
			// Scans from the newest entry to the oldest.
			for(int i = this.fragmentsLoaded.size(); i > 0; i--){
				if(this.fragmentsLoaded.get(i - 1).equals(newFragmentClass)){
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Removes the stored fragments until the occurrence of the fragment which is specified.
	 * @param currentFragment: The fragment which is currently loaded.
	 * @param fragmentClass: The fragment you are looking for.
	 */
	public void removeStoredFragmentsUntilFirstOccurenceOfFragment(BaseFragment currentFragment, Class<?> fragmentClass){
		if(this.fragmentsLoaded != null && this.fragmentsLoaded.size() > 0 && this.fragmentsLoadedStoredBundels != null){
			// Walks downward so removing index i - 1 does not shift entries not yet visited. Stops
			// at the newest entry of fragmentClass and keeps entries of currentFragment's class.
			// Example: [A,B,C,D] with current D and target B gives [A,B,D].
			for(int i = this.fragmentsLoaded.size(); i > 0; i--){
				if(this.fragmentsLoaded.get(i - 1).equals(fragmentClass)){
					break;
				}
				else{
					if(!this.fragmentsLoaded.get(i - 1).equals(currentFragment.getClass())){
						this.fragmentsLoaded.remove(i - 1);
						this.fragmentsLoadedStoredBundels.remove(i - 1);
					}
				}
			}
		}
	}

	/**
	 * Removes ALL fragments from the backlog.
	 * @param newCurrentFragment: New fragment which needs to be the currrent fragment which is being shown.
	 */
	public void removeAllStoredFragments(BaseFragment newCurrentFragment){
		this.fragmentsLoaded.clear();
		this.fragmentsLoadedStoredBundels.clear();

		// A null argument leaves the previous current fragment in place.
		if(newCurrentFragment != null){
			this.currentlyLoadedFragment = newCurrentFragment;
		}
	}

	/**
	 * Remove the last two loaded fragments from the stack.
	 * @param newCurrentFragment: The new current fragment (can be null).
	 */
	public void removeLastFragment(BaseFragment newCurrentFragment){
		if(this.fragmentsLoaded.size() >= 2){
			this.fragmentsLoaded.remove(this.fragmentsLoaded.size() - 1);
			this.fragmentsLoadedStoredBundels.remove(this.fragmentsLoadedStoredBundels.size() - 1);
			this.fragmentsLoaded.remove(this.fragmentsLoaded.size() - 1);
			this.fragmentsLoadedStoredBundels.remove(this.fragmentsLoadedStoredBundels.size() - 1);
		}

		if(newCurrentFragment != null){
			this.currentlyLoadedFragment = newCurrentFragment;
		}
	}

	/**
	 * For the occasion fragment has loaded, this function calls this occasion in the assigned fragmentListener (if it exists).
	 */
	public void fragmentHasLoaded(){
		if(this.fragmentHasLoadedListener != null){
			this.fragmentHasLoadedListener.fragmentHasLoaded();
		}
	}

	/**
	 * Get the current content frame width (take care: first check if this value is above zero, if not than dimensions are not ready yet).
	 * @return: The current content frame width.
	 */
	public int getWidthContentFrame() {
		return widthContentFrame;
	}

	/**
	 * Methods needs to be called when the root view dimention are ready (onResume of activity).
	 */
	public void viewWidthAndHeightAreNowAvailable(){
		if(this.rootView != null && this.contentFrame != null){
			this.widthContentFrame = this.contentFrame.getWidth();
		}
	}

	public int getContentFrameID(){
		return contentFrameID;
	}

	@Override
	public int getLastSelectedIndex(String fragmentName) {
		int index = 0;

		if(selectedIndexes != null && selectedIndexes.containsKey(fragmentName)){
			index = selectedIndexes.get(fragmentName);
		}

		return index;
	}

	@Override
	public void setLastSelectedIndex(String fragmentName, int index) {
		if(selectedIndexes != null){
			selectedIndexes.put(fragmentName, index);
		}
	}

	/**
	 * Retreive the current fragment's bundle.
	 */
	public Bundle getCurrentFragmentBundle(){
		// The backlog must not be empty, or get() throws IndexOutOfBoundsException.
		return this.fragmentsLoadedStoredBundels.get(this.fragmentsLoadedStoredBundels.size() - 1);
	}

	/**
	 * Get a stored fragment bundle.
	 */
	public Bundle getStoredBundle(int index){
		Bundle bundle = null;

		if(index < fragmentsLoadedStoredBundels.size() && index > 0){
			bundle = fragmentsLoadedStoredBundels.get(index);
		}

		return bundle;
	}

	/**
	 * Set the current fragment's bundle.
	 * @param bundle
	 */
	public void setCurrentFragmentBundle(Bundle bundle){
		if(fragmentsLoadedStoredBundels != null){
			fragmentsLoadedStoredBundels.set(fragmentsLoadedStoredBundels.size() - 1, bundle);
		}
	}

	/**
	 * Remove a stored bundle (this function will set a null stored at the place of the bundle which will be removed).
	 * @param index	The stored (fragment) bundle index of which the fragment's bundle needs to be nullified.
	 */
	public void removeStoredBundle(int index){
		if(fragmentsLoadedStoredBundels != null && index < fragmentsLoadedStoredBundels.size() && index >= 0){
			// Remove plus add at the same index keeps the list length, so both backlog lists stay
			// aligned.
			fragmentsLoadedStoredBundels.remove(index);
			fragmentsLoadedStoredBundels.add(index, null);
		}
	}

	/**
	 * Set a stored bundle of a certain fragment with another bundle.
	 * @param bundle	The new bundle.
	 * @param index	The stored (fragment) bundle index that needs to be changed.
	 */
	public void setStoredBundle(Bundle bundle, int index){
		if(fragmentsLoadedStoredBundels != null && index < fragmentsLoadedStoredBundels.size() && index > 0){
			fragmentsLoadedStoredBundels.set(index, bundle);
		}
	}

	/**
	 * Get the currently loaded fragment.
	 * @return: The fragment object.
	 */
	public BaseFragment getCurrentlyLoadedFragment(){
		return this.currentlyLoadedFragment;
	}
	/**
	 * Needs to be called when onActivityResult in base activity is called.
	 * @param requestCode: The int code.
	 * @param resultCode: The resultCode of the result.
	 * @param data: The data that has returned from the intent.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		BaseFragment fragment = getCurrentlyLoadedFragment();
		if(fragment != null){
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		BaseFragment fragment = getCurrentlyLoadedFragment();
		if(fragment != null){
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * After this the lists are null, and methods that use them without a null check throw
	 * NullPointerException.
	 */
	public void onDestroy(){
		if(fragmentsLoaded != null){
			fragmentsLoaded.clear();
			fragmentsLoaded = null;
		}

		if(fragmentsLoadedStoredBundels != null){
			fragmentsLoadedStoredBundels.clear();
			fragmentsLoadedStoredBundels = null;
		}

		if(selectedIndexes != null){
			selectedIndexes.clear();
			selectedIndexes = null;
		}

		contentFrame = null;
		currentlyLoadedFragment = null;
		fragmentHasLoadedListener = null;
		fragmentManager = null;
	}
}
