/*
 * Binds the module tiles produced by ModuleKeuze to grid cells, inflating a cell with a
 * ModuleHolder when no reusable view is supplied. getView asks the base adapter for a view, falls
 * back to getConvertView, reads the holder from the view's tag and passes it with the Module to
 * setViewData. setViewData fills the name and icon and toggles the sync and badge views from the
 * Module's state.
 */
package com.elrerel.schoolblogger.fragments.standaard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.BaseAdapterEigen;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class ModuleKeuzeAdapter extends BaseAdapterEigen {

    public ModuleKeuzeAdapter() {
        super(null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retval = super.getView(position, convertView, parent);
        ModuleKeuze.Module module;
        ModuleHolder holder;


        module = (ModuleKeuze.Module) getItem(position);
        // A null result from the base adapter means there is no view to reuse, so a fresh cell
        // with its holder is inflated.
        if (retval == null) {
            retval = getConvertView(parent);
        }

        // The holder is stored as the view's tag in getConvertView, which saves repeating
        // findViewById when a cell is reused.
        holder = (ModuleHolder) retval.getTag();
        if (module != null && holder != null) {
            setViewData(module, holder);
        }
        return retval;
    }

    private View getConvertView(ViewGroup parent) {
        View retval;
        TextView module;
        ImageView moduleIcon;
        TextView badgeNumber;
        ImageView sync;
        ModuleHolder holder;

        retval = inflater.inflate(R.layout.gridview_module_keuze_item, parent, false);
        holder = new ModuleHolder();

        module = (TextView) retval.findViewById(R.id.gridViewModuleKeuzeItemModule);
        moduleIcon = (ImageView) retval.findViewById(R.id.gridViewModuleKeuzeItemModuleIcon);
        badgeNumber = (TextView) retval.findViewById(R.id.gridViewModuleKeuzeItemBadgeNumber);
        sync = (ImageView) retval.findViewById(R.id.gridViewModuleKeuzeItemModuleSync);
        SchoolpraatBloggerModel.setMyriadPro(badgeNumber);
        SchoolpraatBloggerModel.setMyriadPro(module);

        holder.module = module;
        holder.moduleIcon = moduleIcon;
        holder.badgeNumber = badgeNumber;
        holder.sync = sync;
        retval.setTag(holder);

        return retval;
    }

    private void setViewData(ModuleKeuze.Module module, ModuleHolder holder) {

        if (module != null && holder != null) {
            if (holder.module != null) {
                holder.module.setText(module.getNaam());
            }
            if (holder.moduleIcon != null) {
                holder.moduleIcon.setImageDrawable(ImageManager.fetchDrawableResource(module.getIcon()));
            }
            if (holder.badgeNumber != null) {
                holder.badgeNumber.setText(String.valueOf(module.getBadge()));
            }
            // Both branches set visibility explicitly because a reused cell may still show the
            // state of an earlier module.
            if (module.isServerSyncNeeded()) {
                SchoolpraatBloggerModel.setViewVisible(holder.sync);
            } else {
                SchoolpraatBloggerModel.setViewInvisible(holder.sync);
            }

            // Example: a badge of 3 shows "3"; a badge of 0 hides the number view while its text
            // is still set to "0".
            if (module.getBadge() > 0) {
                SchoolpraatBloggerModel.setViewVisible(holder.badgeNumber);
            } else {
                SchoolpraatBloggerModel.setViewInvisible(holder.badgeNumber);
            }
        }
    }

    private class ModuleHolder {

        private TextView badgeNumber;
        private TextView module;
        private ImageView moduleIcon;
        private ImageView sync;
    }
}
