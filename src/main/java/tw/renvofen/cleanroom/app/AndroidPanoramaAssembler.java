/*
 * Stitches exactly four captured images into one panorama bitmap. compose sorts the captures by
 * yaw and decodes each within a size cap. It then asks PanoramaAssemblyPlan for a normalized
 * layout to scale the frames, and registers each neighbouring pair with PanoramaFeatureRegistrar
 * on grayscale copies. Finally it builds the registered plan and paints the frames in order,
 * crossfading each overlap with the previous frame. Intermediate bitmaps are recycled whatever the
 * outcome, while the returned output bitmap belongs to the caller.
 */
package tw.renvofen.cleanroom.app;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import tw.renvofen.cleanroom.PanoramaAssemblyPlan;
import tw.renvofen.cleanroom.PanoramaFeatureRegistrar;
import tw.renvofen.cleanroom.SiteCaptureCatalog;

final class AndroidPanoramaAssembler {
    /**
     * Overlap fraction handed to the first, unregistered plan; the registered plan is built from
     * the measured registrations instead.
     */
    private static final double OVERLAP_RATIO = 0.10;
    /**
     * Upper bound in pixels for the longer side of each decoded source, enforced by decodeBounded.
     */
    private static final int MAX_DECODE_DIMENSION = 1_280;

    Composed compose(
            ContentResolver resolver,
            String projectId,
            String panoramaGroupId,
            List<SiteCaptureCatalog.Capture> captures) throws IOException {
        if (captures == null || captures.size() != 4) {
            throw new IllegalArgumentException("exactly four panorama captures are required");
        }
        List<Bitmap> decoded = new ArrayList<>();
        List<Bitmap> scaledFrames = new ArrayList<>();
        try {
            List<SiteCaptureCatalog.Capture> orderedCaptures = new ArrayList<>(captures);
            // Sorting by yaw fixes the frame order. From here on, decoded, frames, scaledFrames
            // and registrations all share this index order.
            orderedCaptures.sort(Comparator.comparingDouble(SiteCaptureCatalog.Capture::yawDegrees));
            List<PanoramaAssemblyPlan.SourceFrame> frames = new ArrayList<>();
            for (SiteCaptureCatalog.Capture capture : orderedCaptures) {
                // Each bitmap is added to decoded at once, so the finally block recycles it even
                // if a later decode throws.
                Bitmap bitmap = decodeBounded(resolver, Uri.parse(capture.contentUri()));
                decoded.add(bitmap);
                frames.add(new PanoramaAssemblyPlan.SourceFrame(
                        capture.captureId(),
                        capture.contentUri(),
                        capture.sha256(),
                        capture.yawDegrees(),
                        bitmap.getWidth(),
                        bitmap.getHeight()));
            }
            PanoramaAssemblyPlan normalizedPlan = PanoramaAssemblyPlan.create(
                    projectId,
                    panoramaGroupId,
                    frames,
                    OVERLAP_RATIO);
            // Indexes the plan's placements against decoded, relying on the plan keeping frames in
            // the order they were passed.
            for (int index = 0; index < normalizedPlan.frames().size(); index++) {
                PanoramaAssemblyPlan.Placement placement = normalizedPlan.frames().get(index);
                scaledFrames.add(Bitmap.createScaledBitmap(
                        decoded.get(index),
                        placement.scaledWidthPixels(),
                        placement.scaledHeightPixels(),
                        true));
            }
            PanoramaFeatureRegistrar registrar = new PanoramaFeatureRegistrar();
            List<PanoramaFeatureRegistrar.Registration> registrations = new ArrayList<>();
            // Registers each frame against its predecessor, which gives three registrations for
            // four frames. Grayscale copies are built fresh for each pair, so an inner frame is
            // converted twice.
            for (int index = 1; index < scaledFrames.size(); index++) {
                registrations.add(registrar.register(
                        toGray(scaledFrames.get(index - 1)),
                        toGray(scaledFrames.get(index))));
            }
            // Lays out the same source frames again, this time from the measured registrations.
            // The bitmaps scaled for the normalized plan are drawn at this plan's placements.
            PanoramaAssemblyPlan plan = PanoramaAssemblyPlan.createRegistered(
                    projectId,
                    panoramaGroupId,
                    frames,
                    registrations);
            Bitmap output = Bitmap.createBitmap(
                    plan.outputWidthPixels(),
                    plan.outputHeightPixels(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // Fills the canvas with a fixed background colour so that pixels no frame covers get a
            // defined value.
            canvas.drawColor(0xFF202428);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            for (int index = 0; index < plan.frames().size(); index++) {
                PanoramaAssemblyPlan.Placement placement = plan.frames().get(index);
                Bitmap scaled = scaledFrames.get(index);
                // The first frame has nothing beneath it to blend with, so it is drawn as is.
                if (index == 0) {
                    canvas.drawBitmap(scaled, placement.destinationLeftPixels(), placement.destinationTopPixels(), paint);
                    continue;
                }
                PanoramaAssemblyPlan.Placement previous = plan.frames().get(index - 1);
                // The intersection of this frame's rectangle with the previous one is the seam to
                // blend. For example, a previous frame spanning x 0–1000 and this one spanning
                // 900–1900 give a 100-pixel-wide band.
                int intersectionLeft = Math.max(previous.destinationLeftPixels(), placement.destinationLeftPixels());
                int intersectionTop = Math.max(previous.destinationTopPixels(), placement.destinationTopPixels());
                int intersectionRight = Math.min(previous.destinationRightPixels(), placement.destinationRightPixels());
                int intersectionBottom = Math.min(previous.destinationBottomPixels(), placement.destinationBottomPixels());
                // Consecutive frames must overlap, otherwise there is no seam to blend.
                if (intersectionRight <= intersectionLeft || intersectionBottom <= intersectionTop) {
                    throw new IllegalArgumentException("registered frames have no drawable overlap");
                }
                int width = intersectionRight - intersectionLeft;
                int height = intersectionBottom - intersectionTop;
                int[] existing = new int[width * height];
                int[] incoming = new int[width * height];
                // The existing pixels are copied before the new frame is drawn over them. The
                // incoming pixels are read from the scaled frame at coordinates shifted by that
                // frame's own left and top.
                output.getPixels(existing, 0, width, intersectionLeft, intersectionTop, width, height);
                scaled.getPixels(incoming, 0, width,
                        intersectionLeft - placement.destinationLeftPixels(),
                        intersectionTop - placement.destinationTopPixels(),
                        width,
                        height);
                canvas.drawBitmap(scaled, placement.destinationLeftPixels(), placement.destinationTopPixels(), paint);
                // Drawing the whole frame first and then overwriting only the band with the blend
                // keeps the rest of the frame at full strength.
                crossfade(output, existing, incoming, intersectionLeft, intersectionTop, width, height);
            }
            // Only scaledFrames and decoded are recycled below, so the output bitmap stays valid
            // for the caller.
            return new Composed(plan, output, List.copyOf(registrations));
        } finally {
            for (Bitmap bitmap : scaledFrames) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            for (Bitmap bitmap : decoded) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Builds an integer luma array the same size as the bitmap for the registrar, ignoring alpha.
     * For example, pure red gives (255*299+500)/1000 = 76.
     */
    private static PanoramaFeatureRegistrar.GrayImage toGray(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        int[] luma = new int[argb.length];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        for (int index = 0; index < argb.length; index++) {
            int color = argb[index];
            int red = (color >>> 16) & 0xFF;
            int green = (color >>> 8) & 0xFF;
            int blue = color & 0xFF;
            // BT.601 luma weights in integer arithmetic, rounded to nearest.
            luma[index] = (red * 299 + green * 587 + blue * 114 + 500) / 1_000;
        }
        return new PanoramaFeatureRegistrar.GrayImage(width, height, luma);
    }

    /**
     * Decodes in two passes, so the stream is opened twice: the first pass reads only the
     * dimensions, and the second decodes with a subsample factor. For example, a 4000×3000 source
     * gives sample 4, because 4000/2 = 2000 is still too large and 4000/4 = 1000 fits.
     */
    private static Bitmap decodeBounded(ContentResolver resolver, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                throw new IOException("panorama source is missing: " + uri);
            }
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Dimensions of zero or less mean the bounds pass could not read the image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("panorama source dimensions are invalid: " + uri);
        }
        // Power-of-two subsampling keeps the longer side within MAX_DECODE_DIMENSION.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_DECODE_DIMENSION) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                throw new IOException("panorama source is missing: " + uri);
            }
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap == null) {
                throw new IOException("panorama source could not be decoded: " + uri);
            }
            return bitmap;
        }
    }

    /**
     * Blends the band column by column, with the incoming weight rising from left to right. For a
     * 3-pixel band the weights are 0.25, 0.5 and 0.75, so they never reach 0 or 1. The overlap
     * parameter is the band width and also the row stride of both arrays.
     */
    private static void crossfade(
            Bitmap output,
            int[] existingPixels,
            int[] incomingPixels,
            int destinationLeft,
            int destinationTop,
            int overlap,
            int height) {
        for (int y = 0; y < height; y++) {
            int row = y * overlap;
            for (int x = 0; x < overlap; x++) {
                double incomingWeight = (x + 1.0) / (overlap + 1.0);
                existingPixels[row + x] = blend(existingPixels[row + x], incomingPixels[row + x], incomingWeight);
            }
        }
        output.setPixels(existingPixels, 0, overlap, destinationLeft, destinationTop, overlap, height);
    }

    /**
     * Mixes each of the four 8-bit channels separately and rounds the result. For example, channel
     * values 0 and 200 with rightWeight 0.25 give 50.
     */
    private static int blend(int left, int right, double rightWeight) {
        double leftWeight = 1.0 - rightWeight;
        int alpha = (int) Math.round(((left >>> 24) & 0xFF) * leftWeight + ((right >>> 24) & 0xFF) * rightWeight);
        int red = (int) Math.round(((left >>> 16) & 0xFF) * leftWeight + ((right >>> 16) & 0xFF) * rightWeight);
        int green = (int) Math.round(((left >>> 8) & 0xFF) * leftWeight + ((right >>> 8) & 0xFF) * rightWeight);
        int blue = (int) Math.round((left & 0xFF) * leftWeight + (right & 0xFF) * rightWeight);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    record Composed(
            PanoramaAssemblyPlan plan, Bitmap bitmap,
            List<PanoramaFeatureRegistrar.Registration> registrations) {
    }
}
