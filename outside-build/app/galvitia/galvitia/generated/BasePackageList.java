/*
 * Builds the fixed list of four Expo unimodule packages (constants, file system, image loader,
 * image picker) returned to whatever calls getPackageList.
 */
package app.galvitia.galvitia.generated;

import expo.modules.constants.ConstantsPackage;
import expo.modules.filesystem.FileSystemPackage;
import expo.modules.imageloader.ImageLoaderPackage;
import expo.modules.imagepicker.ImagePickerPackage;

import org.unimodules.core.interfaces.Package;

import java.util.Arrays;
import java.util.List;

public class BasePackageList {
    public List<Package> getPackageList() {
        // Each call creates new package instances in a fixed-size list, so adding or removing
        // entries throws, though existing entries can be replaced.
        return Arrays.<Package>asList(
          new ConstantsPackage(),
          new FileSystemPackage(),
          new ImageLoaderPackage(),
          new ImagePickerPackage()
        );
    }
}
