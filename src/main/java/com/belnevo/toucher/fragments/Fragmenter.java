/*
 * Keeps a back stack of fragment class names, which also serve as fragment tags, and uses it to
 * show, hide, create and remove fragments in the host activity's "fragment" container.
 * openNewFragment hides the current top and pushes the new name only after it opens. BackPressed
 * pops and removes the top, then shows the one below. restoreLastFragment rebuilds the screen
 * after the activity starts again. A single instance from getInstance holds the stack, so every
 * caller works on the same list.
 */
package com.belnevo.toucher.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import com.belnevo.toucher.Rchooser;

import java.util.ArrayList;

public class Fragmenter {
    /**
     * Names of the fragment classes this helper knows. restoreLastFragment uses them to remove
     * leftover fragments by tag.
     */
    String[] fragments = {
            FragmentAbout.class.getName(),
            FragmentHintTheme.class.getName(),
            FragmentMain.class.getName(),
            FragmentPreferenceMain.class.getName(),
            FragmentStickTheme.class.getName()
    };
    /**
     * Last element is the visible fragment. Each name is both the class to instantiate and the tag
     * it is registered under.
     */
    private ArrayList<String> fragmentStack=new ArrayList<>();
    private static Fragmenter thisInstance=null;
    /**
     * Lazily created on first call and never reset, so the stack lives as long as the class stays
     * loaded.
     */
    public static Fragmenter getInstance(){
        if(thisInstance==null)thisInstance=new Fragmenter();
        return thisInstance;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change the helper's state.
     */
    public ArrayList<String> getFragmentStack() {
        return fragmentStack;
    }

    /**
     * A null argument is ignored and keeps the current stack. Otherwise the given list itself
     * becomes the stack.
     */
    public void setFragmentStack(ArrayList<String> setter) {
        if(setter!=null)
            fragmentStack = setter;
    }

    /**
     * Only hides the top fragment: it stays in the manager and on the stack, so showLastFragment
     * can bring it back unchanged.
     */
    public void hideLastFragment(Activity activity){
        if(fragmentStack.size()>0) {
            Fragment p = activity.getFragmentManager().findFragmentByTag(fragmentStack.get(fragmentStack.size() - 1));
            if (p != null)activity.getFragmentManager().beginTransaction().hide(p).commit();
        }
    }
    public void showLastFragment(Activity activity,int anim_incoming,int anim_outcoming){
        if(fragmentStack.size()>0)
            openFragmentByClassName(activity,fragmentStack.get(fragmentStack.size() - 1),anim_incoming,anim_outcoming);
    }
    public void closeLastFragment(Activity activity,int anim_incoming,int anim_outcoming){
        if(fragmentStack.size()>0)
            closeFragmentByClassName(activity,fragmentStack.get(fragmentStack.size() - 1),anim_incoming,anim_outcoming);}
    /**
     * If a fragment with this tag exists, it is shown again without animation. Otherwise the class
     * is loaded by name, built through its no-argument constructor and put into the container
     * under the name as tag. Returns false only when loading or creating the class throws, so
     * callers skip pushing a name that never opened.
     */
    private boolean openFragmentByClassName(Activity activity,String className,int anim_incoming,int anim_outcoming){
        boolean result=true;
        Fragment p = activity.getFragmentManager().findFragmentByTag(className);
        if (p != null) {
            activity.getFragmentManager().beginTransaction().show(p).commit();
        }
        else {
            try {
                // A non-positive incoming animation becomes 0, meaning none, while a non-positive
                // outgoing one falls back to fade_out; callers pass -1 to ask for these defaults.
                if (anim_incoming <= 0)
                    anim_incoming = 0;
                if (anim_outcoming <= 0)
                    anim_outcoming = Rchooser.getAnimR("fade_out");
                Class<Fragment> cl = (Class<Fragment>) Class.forName(className);
                FragmentManager fr = activity.getFragmentManager();
                Fragment f = cl.newInstance();
                FragmentTransaction t = fr.beginTransaction();
                t.setCustomAnimations(anim_incoming, anim_outcoming, Rchooser.getAnimR("fade_in"), Rchooser.getAnimR("fade_out"));
                // replace removes whatever fragments are currently added to the container before
                // adding this one.
                t.replace(Rchooser.getIdR("fragment"),f, className);
                t.commit();
            }catch(Exception e){
                e.printStackTrace();
                result=false;
            }
        }
        return result;
    }
    /**
     * Does nothing when no fragment has this tag, and never touches the stack; callers update it
     * themselves. Animation defaults match openFragmentByClassName.
     */
    private void closeFragmentByClassName(Activity activity,String className,int anim_incoming,int anim_outcoming){
        Fragment p = activity.getFragmentManager().findFragmentByTag(className);
        if (p != null) {
            FragmentManager fm = activity.getFragmentManager();
            if (anim_incoming <= 0)
                anim_incoming = 0;
            if (anim_outcoming <= 0)
                anim_outcoming = Rchooser.getAnimR("fade_out");
            fm.beginTransaction().setCustomAnimations(anim_incoming,anim_outcoming,Rchooser.getAnimR("fade_in"), Rchooser.getAnimR("fade_out")).remove(p).commit();
        }
    }
    /**
     * Removes every stacked fragment with the default animations, then starts an empty list rather
     * than clearing the old one, which getFragmentStack callers may still hold.
     */
    public void closeAllFragments(Activity activity){
        for(String s:fragmentStack){
            closeFragmentByClassName(activity,s,-1,-1);
        }
        fragmentStack=new ArrayList<>();
    }
    public void openNewFragment(Activity activity,String className){
        // Skips the request when the name is already on top, so tapping the same entry twice
        // leaves a single stack entry. For example, with [Main, About], opening About does
        // nothing, while opening Main hides About and gives [Main, About, Main].
        if(fragmentStack.size()==0||!fragmentStack.get(fragmentStack.size() - 1).equals(className)) {
            hideLastFragment(activity);
            if (openFragmentByClassName(activity, className,Rchooser.getAnimatorR("slide_in_left"),Rchooser.getAnimatorR("slide_out_right")))
                fragmentStack.add(className);
        }
    }
    /**
     * Returns false when it consumed the back press and true when the caller should handle it. For
     * example, with [Main, Settings], Settings is removed, Main is shown and the result is false;
     * with only [Main] nothing changes and the result is true.
     */
    public boolean BackPressed(Activity activity){
        boolean result=true;
        if(fragmentStack.size()>1) {
            closeLastFragment(activity, Rchooser.getAnimatorR("slide_in_left"), Rchooser.getAnimatorR("slide_out_left"));
            fragmentStack.remove(fragmentStack.size()-1);
            showLastFragment(activity,Rchooser.getAnimatorR("slide_in_right"),Rchooser.getAnimatorR("slide_out_left"));
            result=false;
        }
        return result;
    }
    /**
     * With an empty stack, any fragment still registered under one of the known names is removed
     * first, then the default opens and is pushed if it succeeds. With a non-empty stack, the top
     * entry is shown again.
     */
    public void restoreLastFragment(Activity activity,String default_fragment){
        if (fragmentStack.size()==0) {
            for(String s:fragments) {
                Fragment t = activity.getFragmentManager().findFragmentByTag(s);
                if(t!=null)activity.getFragmentManager().beginTransaction().remove(t).commit();
            }
            if(openFragmentByClassName(activity,default_fragment,0,Rchooser.getAnimatorR("slide_out_right")))
                fragmentStack.add(default_fragment);
        }
        else showLastFragment(activity,0,Rchooser.getAnimatorR("slide_out_right"));
    }

    /**
     * Maps a known fragment class to its title string. Any other name gives "", and a null name
     * throws NullPointerException.
     */
    public String getNameByClassName(Context c, String className){
        String result="";
        if(className.equals(FragmentMain.class.getName()))result=c.getResources().getString(Rchooser.getStringR("bar_main_name"));
        else if(className.equals(FragmentPreferenceMain.class.getName()))result=c.getResources().getString(Rchooser.getStringR("bar_settings_name"));
        else if(className.equals(FragmentHintTheme.class.getName()))result=c.getResources().getString(Rchooser.getStringR("bar_hint_name"));
        else if(className.equals(FragmentStickTheme.class.getName()))result=c.getResources().getString(Rchooser.getStringR("bar_stick_name"));
        else if(className.equals(FragmentAbout.class.getName()))result=c.getResources().getString(Rchooser.getStringR("bar_about_name"));
        return result;
    }
    /**
     * Only stacked fragments that extend FragmentPreferenceBase are refreshed; names without a
     * live fragment give null and fail the instanceof check.
     */
    public void updateFragmentViews(Activity activity){
        for(String c:fragmentStack){
            Fragment f= activity.getFragmentManager().findFragmentByTag(c);
            if(f instanceof FragmentPreferenceBase)((FragmentPreferenceBase) f).updateView();
        }
    }
}
