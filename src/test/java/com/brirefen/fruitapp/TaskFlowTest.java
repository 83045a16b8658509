/*
 * Walks a task from the home list through TaskActivity, ReadingActivity and TopicActivity and
 * back. At each step it checks the state, impressions, clicks, read topics and balances written to
 * the database. Two tests reach TopicActivity through the screens; the others start it directly
 * with openTopic, which sets task 1's counts in the intent. The ad is a dialog that tapTheAd
 * clicks, and whether that click completes or fails the task depends on the impressions reached
 * before it.
 */
package com.brirefen.fruitapp;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A task from home through the task screen, the topic list and a topic with its ad, and back. */
public class TaskFlowTest extends AppTestCase {

    /** A topic screen as the topic list opens it for row index of task 1 (the rules' tests). */
    private TopicActivity openTopic(int impressions, String readTopics, int index, String parentCode) {
        // The parent referral code varies per caller; the index also names the image, so index 4
        // gives 5.png.
        addUser("reader", "91" + PHONE, "READERCODE", parentCode);
        signIn("+91" + PHONE);
        // Task 1 is in Resume with the given impressions out of 15 and no clicks out of 1.
        return start(TopicActivity.class, new Intent()
                .putExtra("topic", "Apple text").putExtra("topic_image", (index + 1) + ".png").putExtra("index", index)
                .putExtra("task_number", 1).putExtra("task_state", "Resume").putExtra("read_topic_positions", readTopics)
                .putExtra("task_clicks", 0).putExtra("task_max_clicks", 1)
                .putExtra("task_impressions", impressions).putExtra("task_max_impressions", 15)
                .putExtra("data", "reader#READERCODE#q#0#0#0#none#none#none#none#none#token#1/1/2030,00:00:0")
                .putExtra("username", "reader").putExtra("earning", "0").putExtra("time", "none"));
    }

    private static void tapTheAd() {
        // The ad must already be showing; clicking the first child of its content view acts as the
        // tap, and idle lets the results be written.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ((android.view.ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle();
    }

    @Test
    public void startOrResumeStoresResumeAndOpensTheTopicsAndBackGoesHome() throws Exception {
        MainActivity home = openHome("alice");
        // Row index 2 is Task 3.
        row((ListView) home.findViewById(R.id.content_list), 2).findViewById(R.id.task_button).performClick();
        TaskActivity task = next(home, TaskActivity.class);
        assertEquals("Task 3", text(task, R.id.task_number));
        assertEquals("Start", text(task, R.id.task_button_2));
        click(task, R.id.task_button_2);
        // Starting stores Resume before the topic list opens.
        assertEquals("Resume", read("alice/Tasks/Task 3/State"));
        ReadingActivity reading = next(task, ReadingActivity.class);
        assertKeepsEveryPushedMessage("alice", task);
        assertKeepsEveryPushedMessage("alice", reading);

        // Back from each screen returns to the one before, which shows the state as now stored.
        reading.onBackPressed();
        task = next(reading, TaskActivity.class);
        assertEquals("Resume", text(task, R.id.task_button_2));
        task.onBackPressed();
        home = next(task, MainActivity.class);
        assertEquals("Resume", rowText((ListView) home.findViewById(R.id.content_list), 2, R.id.task_button));
    }

    @Test
    public void topicListChecksReadTopicsAndOpensAnUnreadOne() {
        addUser("alice", "91" + PHONE, "HOMECODE01", "");
        signIn("+91" + PHONE);
        // 2%5% lists read row indexes 2 and 5, each followed by %, so row 2 carries its read tick.
        ReadingActivity reading = start(ReadingActivity.class, new Intent().putExtra("task_number", 1)
                .putExtra("task_state", "Resume").putExtra("read_topic_positions", "2%5%")
                .putExtra("task_max_clicks", 1).putExtra("task_max_impressions", 15).putExtra("username", "alice"));
        ListView list = reading.findViewById(R.id.reading_list);
        // Eighteen topics; row index 17 is the last, whose text begins with Watermelon.
        assertEquals(18, list.getAdapter().getCount());
        android.view.View banana = row(list, 2);
        assertEquals("3. Banana", text(banana.findViewById(R.id.main_element_content)));
        assertEquals(android.view.View.VISIBLE, banana.findViewById(R.id.toggle_read_checked).getVisibility());
        banana.findViewById(R.id.main_element_content).performClick();
        assertEquals("Already viewed", ShadowToast.getTextOfLatestToast());

        row(list, 17).findViewById(R.id.main_element_content).performClick();
        TopicActivity topic = next(reading, TopicActivity.class);
        assertTrue(text(topic, R.id.topic).startsWith("Watermelon is a scrambling"));
        assertTrue(((android.widget.ImageView) topic.findViewById(R.id.topic_image)).getDrawable() != null);
    }

    @Test
    public void viewingAndThenClickingTheAdCompletesTheTaskAndGoesBackHome() {
        MainActivity home = openHome("alice", "Resume", "Start", "Start", "Start", "Start", "Start", "Start", "Start");
        row((ListView) home.findViewById(R.id.content_list), 0).findViewById(R.id.task_button).performClick();
        TaskActivity task = next(home, TaskActivity.class);
        // Task 1 starts one short of full, 14 of 15 impressions.
        assertEquals("14/15", text(task, R.id.impression_counter));
        click(task, R.id.task_button_2);
        ReadingActivity reading = next(task, ReadingActivity.class);
        row((ListView) reading.findViewById(R.id.reading_list), 1).findViewById(R.id.main_element_content).performClick();
        TopicActivity topic = next(reading, TopicActivity.class);

        assertEquals(android.view.View.VISIBLE, topic.findViewById(R.id.to_Ad).getVisibility());
        // Viewing the ad raises impressions to the full 15 and adds row 1 to the read topics,
        // giving 0%1%; a full count allows the click.
        click(topic, R.id.to_Ad);
        assertEquals(15L, read("alice/Tasks/Task 1/Impressions"));
        assertEquals("0%1%", read("alice/Tasks/Task 1/Read Topics"));
        assertEquals("Now you can click the ad", ShadowToast.getTextOfLatestToast());
        tapTheAd();
        // A click at full impressions pays 0.7 to own balance, counts one finished task and marks
        // the task Completed with one click.
        assertEquals("0.7", read("alice/Own balance"));
        assertEquals("1", read("alice/Tasks counter"));
        assertEquals("Completed", read("alice/Tasks/Task 1/State"));
        assertEquals(1L, read("alice/Tasks/Task 1/Clicks"));

        topic.onBackPressed();
        reading = next(topic, ReadingActivity.class);
        reading.onBackPressed();
        task = next(reading, TaskActivity.class);
        assertEquals("Completed", text(task, R.id.task_button_2));
        task.onBackPressed();
        home = next(task, MainActivity.class);
        assertEquals("Completed", rowText((ListView) home.findViewById(R.id.content_list), 0, R.id.task_button));
        // The earning travels back through each screen's intent to home.
        assertEquals("0.7", home.getIntent().getStringExtra("earning"));
    }

    @Test
    public void anAdImpressionCountsButAClickBeforeTheImpressionsAreFullFailsTheTask() throws Exception {
        TopicActivity topic = openTopic(3, "", 4, "");
        assertKeepsEveryPushedMessage("reader", topic);
        click(topic, R.id.to_Ad);
        // Three impressions plus this view make 4/15, and the ad button is hidden after the view.
        assertEquals("impressions 4/15", ShadowToast.getTextOfLatestToast());
        assertEquals(4L, read("reader/Tasks/Task 1/Impressions"));
        assertEquals(android.view.View.INVISIBLE, topic.findViewById(R.id.to_Ad).getVisibility());
        tapTheAd();
        // Clicking at 4 of 15 fails the task and pays nothing; back hands the failure flag and
        // earning to the topic list.
        assertEquals("Task failed", ShadowToast.getTextOfLatestToast());
        assertEquals("Failed", read("reader/Tasks/Task 1/State"));
        assertEquals("0", read("reader/Own balance"));
        topic.onBackPressed();
        Intent back = next(topic, ReadingActivity.class).getIntent();
        assertTrue(back.getBooleanExtra("failed_task", false));
        assertEquals("0", back.getStringExtra("earning"));
    }

    @Test
    public void referralEarningsGoUpTheChainOfReferrers() {
        // Percent of the 0.7 earning paid to each referrer level, starting at the direct referrer;
        // level 8 gets nothing.
        double[] percent = {20, 10, 10, 5, 5, 2, 2, 0};
        for (int level = 1; level <= 8; level++) {
            // Level n holds code PARENTCOD n (PARENTCODE at level 1) and points to PARENTCOD n+1,
            // so the chain runs ref1 to ref8 and ref8's parent code belongs to no one.
            addUser("ref" + level, "9100000000" + level, level == 1 ? "PARENTCODE" : "PARENTCOD" + level,
                    "PARENTCOD" + (level + 1));
        }
        TopicActivity topic = openTopic(15, "", 0, "PARENTCODE");
        click(topic, R.id.to_Ad);
        tapTheAd();
        for (int level = 1; level <= 8; level++) {
            // For example, level 1 gets 0.7 × 20 / 100 = 0.14 and level 4 gets 0.7 × 5 / 100 =
            // 0.035; balances are stored as strings.
            assertEquals("level " + level, 0.7 * percent[level - 1] / 100,
                    Double.parseDouble((String) read("ref" + level + "/Referral balance")), 1e-9);
        }
        // Completing the task from a directly started topic opens no other screen.
        assertNull(shadowOf(topic).getNextStartedActivity());
    }
}
