/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws through MIDP
 * 2.0 Graphics: flipped and rotated images with drawRegion and Sprite transforms (Nokia turns
 * counter-clockwise, MIDP clockwise), and translucent polygons as an ARGB image, since the host's
 * drawRGB overwrites pixels instead of blending them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        int transform;
        // Only a single manipulation value is matched here. The Nokia API accepts combinations
        // such as FLIP_HORIZONTAL | ROTATE_90, but this stub falls through to TRANS_NONE for them
        // and draws the image untransformed.
        switch (manipulation)
        {
        case FLIP_HORIZONTAL:
            transform = Sprite.TRANS_MIRROR;
            break;
        case FLIP_VERTICAL:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;
        case ROTATE_90:
            transform = Sprite.TRANS_ROT270;
            break;
        case ROTATE_180:
            transform = Sprite.TRANS_ROT180;
            break;
        case ROTATE_270:
            transform = Sprite.TRANS_ROT90;
            break;
        default:
            transform = Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
    {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++)
        {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        // Only the part inside the clip is filled.
        left = Math.max(left, graphics.getClipX());
        top = Math.max(top, graphics.getClipY());
        right = Math.min(right, graphics.getClipX() + graphics.getClipWidth());
        bottom = Math.min(bottom, graphics.getClipY() + graphics.getClipHeight());
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0)
        {
            return;
        }
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int column = 0; column < width; column++)
            {
                if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, left + column, top + row))
                {
                    pixels[row * width + column] = argbColor;
                }
            }
        }
        graphics.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
    }

    // Even-odd rule, tested at the pixel's centre.
    private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int n, int px, int py)
    {
        double x = px + 0.5, y = py + 0.5;
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++)
        {
            double xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
            {
                in = !in;
            }
        }
        return in;
    }
}
