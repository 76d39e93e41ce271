/*
 * Shows either a lesson or an instructor introduction, chosen by the intro_mode extra, which
 * defaults to instructor. Each mode hides the other mode's image, shows a loading overlay and asks
 * NetworkManager for data by HaamimApplication.categoryId. On success, the HTML fields are
 * converted to text, wrapped in IntroBox sections and rendered by setBoxes, and then the title and
 * image are filled in. The toolbar title follows the same mode.
 */
package com.dormerio;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormerio.custom.CustomLoading;
import com.dormerio.structure.Category;
import com.dormerio.structure.Teacher;
import com.dormerio.util.BundleData;
import com.dormerio.util.IntroBox;
import com.dormerio.util.NetworkManager;
import com.dormerio.util.ToolBar;
import com.dormerio.util.Util;

import java.util.LinkedList;
import java.util.List;

public class IntroductionsActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introductions);

        // A value other than the two known modes loads nothing and shows no overlay; only the
        // toolbar is set, and its title then reads as the lesson introduction.
        int mode = getIntent().getIntExtra("intro_mode" , BundleData.INTRO_INSTRUCTOR);

        final TextView mainTitle = (TextView) findViewById(R.id.mainTitle);
        mainTitle.setTypeface(Util.getPrimaryTypeFace(this));
        ImageView view = (ImageView) findViewById(R.id.image);

        if(mode == BundleData.INTRO_LESSON) {

            // In lesson mode only the lesson image is kept; the instructor image box is removed
            // from the layout.
            findViewById(R.id.instructorImageBox).setVisibility(View.GONE);

            final CustomLoading loading = new CustomLoading();
            loading.showLoading(this);
            NetworkManager.getCategory(HaamimApplication.categoryId , new NetworkManager.OnCategoryCallback() {
                @Override
                public void onSuccess(Category category) {

                    // The overlay is hidden before the views are filled; the instructor branch
                    // hides it afterwards.
                    loading.hideLoading();
                    List<IntroBox> boxList = new LinkedList<>();

                    // Each section gets a fresh list holding one converted string, so setBoxes
                    // drops the section if that string is null or empty.
                    List<String> strings = new LinkedList<>();
                    strings.add(Util.convertHtmlToString(category.introduction));
                    IntroBox box = new IntroBox("معرفی" , strings);
                    boxList.add(box);

                    strings = new LinkedList<>();
                    strings.add(Util.convertHtmlToString(category.related));
                    box = new IntroBox("دروس مرتبط" , strings);
                    boxList.add(box);

                    strings = new LinkedList<>();
                    strings.add(Util.convertHtmlToString(category.application));
                    box = new IntroBox("دریافت اپلیکیشن/دوره در وب" , strings);
                    boxList.add(box);

                    setBoxes(boxList);

                    mainTitle.setText("عنوان درس : " + category.title);

                    // The category's image file name is appended to a fixed base path.
                    Util.setImage((ImageView)findViewById(R.id.lessonImage) , "https://lessons.example/app/category_image/" + category.image);
                }

                @Override
                public void onError() {
                    // On failure only the overlay is hidden, and the boxes, title and image stay
                    // empty.
                    loading.hideLoading();
                }
            });
        } else if(mode == BundleData.INTRO_INSTRUCTOR){
            findViewById(R.id.lessonImage).setVisibility(View.GONE);


            final CustomLoading loading = new CustomLoading();
            loading.showLoading(this);

            // The teacher request uses the same categoryId as the lesson request.
            NetworkManager.getTeacher(HaamimApplication.categoryId , new NetworkManager.OnTeacherCallback() {
                @Override
                public void onSuccess(Teacher info) {


                    List<IntroBox> boxList = new LinkedList<>();

                    List<String> strings = new LinkedList<>();
                    strings.add(Util.convertHtmlToString(info.description));
                    IntroBox box = new IntroBox("معرفی" , strings);
                    boxList.add(box);

                    strings = new LinkedList<>();
                    strings.add(Util.convertHtmlToString(info.other_courses));
                    box = new IntroBox("دوره‌ها" , strings);
                    boxList.add(box);

                    setBoxes(boxList);
                    Util.setImage((ImageView)findViewById(R.id.instroctorImage) , "https://lessons.example/app/teacher_image/" + info.image);

                    mainTitle.setText(info.name);
                    loading.hideLoading();
                }

                @Override
                public void onFailed() {
                    loading.hideLoading();
                }
            });
        }

        new ToolBar()
                .grab(this , findViewById(R.id.toolbar))
                .setDrawer((DrawerLayout) findViewById(R.id.drawer_layout))
                .setTitle(mode == BundleData.INTRO_INSTRUCTOR ? "معرفی استاد" : "معرفی درس")
                .setSecondary();
    }

    /**
     * Inflates one section per IntroBox and appends it to boxList, but only if at least one of its
     * items is non-null and non-empty. For example, lesson mode passes three one-item boxes, so an
     * empty related text leaves two visible sections. Sections are appended, so a second call
     * would add them again.
     */
    private void setBoxes(List<IntroBox> boxList) {
        boolean isEmpty;
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout boxListLayout = (LinearLayout) findViewById(R.id.boxList);
        for(IntroBox box : boxList) {
            // Reset for each box so that one section's items never decide whether the next section
            // is shown.
            isEmpty = true;
            // Inflated with a null parent, so the root's XML layout params are not applied; the
            // view is attached later with addView.
            View boxView = inflater.inflate(R.layout.intro_box , null);
            TextView title = (TextView) boxView.findViewById(R.id.title);
            title.setTypeface(Util.getPrimaryTypeFace(this));
            LinearLayout itemsList = (LinearLayout) boxView.findViewById(R.id.items_list);
            title.setText(box.getTitle());
            for(String s : box.getItems()) {
                // Null or empty strings add no row and do not count toward showing the section.
                if(s == null || s.length() < 1)
                    continue;
                isEmpty = false;
                View item = inflater.inflate(R.layout.intro_box_item , null);
                TextView text = (TextView) item.findViewById(R.id.text);
                text.setTypeface(Util.getPrimaryTypeFace(this));
                text.setText(s);

                itemsList.addView(item);
            }

            // Boxes whose items are all empty are not shown
            if(!isEmpty)
                boxListLayout.addView(boxView);
        }
    }
}
