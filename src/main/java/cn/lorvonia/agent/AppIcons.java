/*
 * Loads one large PNG from the classpath and returns it scaled to several square sizes for window
 * icons.
 */
package cn.lorvonia.agent;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Swing 窗口用图标：从 classpath 读取 PNG 并生成多尺寸。
 */
public final class AppIcons {

    private AppIcons() {}

    /**
     * @return 可用的多尺寸图标；若资源缺失或无法解码则返回空列表
     */
    public static List<Image> windowIconImages() {
        // A missing resource, an undecodable image or a read error all yield an empty list, so
        // callers check isEmpty.
        List<Image> out = new ArrayList<>();
        try (InputStream in = AppIcons.class.getResourceAsStream("/icons/app-icon-1024.png")) {
            if (in == null) {
                return out;
            }
            Image base = ImageIO.read(in);
            if (base == null) {
                return out;
            }
            // Seven scaled copies plus the original give eight images, letting the platform pick
            // the closest size.
            int[] sizes = {16, 24, 32, 48, 64, 128, 256};
            for (int s : sizes) {
                out.add(base.getScaledInstance(s, s, Image.SCALE_SMOOTH));
            }
            out.add(base);
            return out;
        } catch (IOException ignored) {
            return new ArrayList<>();
        }
    }
}
