package com.quavavo.health;

import android.app.Application;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.gson.JsonParser;
import com.quavavo.health.bean.LoginBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static com.quavavo.health.StandInServer.idleUntil;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Rule
    public StandInServer s = new StandInServer();

    @Test
    public void glideLoadsOssPicturesFromTheServerSetting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginBean login = s.signIn(app);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        Request upload = new Request.Builder()
                .url(s.server.getBaseUrl() + "/health-facade-file/file/company/uploadFiles")
                .header("Authorization", "bearer " + login.getData().getAccess_token())
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("files", "a.png",
                        RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build())
                .build();
        String path;
        try (Response response = new OkHttpClient().newCall(upload).execute()) {
            path = JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonObject("data")
                    .getAsJsonArray("fileUrls").get(0).getAsJsonObject().get("url").getAsString();
        }

        // As the screens load pictures: the OSS host of the code followed by the stored path.
        FutureTarget<Bitmap> target = Glide.with(app).asBitmap().load("https://oss.app.example/" + path).submit();
        ExecutorService waiter = Executors.newSingleThreadExecutor();
        Future<Bitmap> bitmap = waiter.submit(() -> target.get(10, TimeUnit.SECONDS));
        idleUntil(bitmap::isDone);
        waiter.shutdown();
        assertEquals(7, bitmap.get().getWidth());
        assertEquals(5, bitmap.get().getHeight());
    }
}
