package nebula.core.project.icons;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Base64;

import javax.swing.ImageIcon;

/** Completes a read IconInfo: its icon is made from the Base64 image bytes, when there are any. */
public class IconInfoAfter extends StdConverter<IconInfo, IconInfo> {
    @Override
    public IconInfo convert(IconInfo info) {
        if (info.bytes != null) {
            info.icon = new ImageIcon(Base64.getDecoder().decode(info.bytes));
        }
        return info;
    }
}
