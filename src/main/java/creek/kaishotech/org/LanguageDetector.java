/*
 * Guesses a text's language from n-gram statistics. init reads every asset under profiles and
 * decodes each with JSONIC into a LangProfile. ProcessFileString then folds each profile's counts
 * into one table that maps an n-gram to per-language probabilities. DetectLanguage sums those
 * probabilities over the text's 1-, 2- and 3-character windows and returns the best-scoring name.
 * init must run first, since both fields start null.
 */
package creek.kaishotech.org;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.arnx.jsonic.JSON;

public class LanguageDetector {
    static final String TAG = "creekkaishotech.org.LanguageDetector";
    /**
     * Slot i of each array belongs to langlist.get(i), and it stays 0 when that language has no
     * count for the n-gram.
     */
    public HashMap<String, double[]> wordLangProbMap;
    public ArrayList<String> langlist;

    public void init(Context context){
        wordLangProbMap = new HashMap<>();
        langlist = new ArrayList<>();
        try {
            AssetManager assetManager = context.getAssets();
            // An IOException anywhere ends the loop, keeping only the profiles read before it;
            // each init call also discards the tables from earlier calls.
            String[] files = assetManager.list("profiles");
            if (files.length > 0){
                int x = 0 ;
                for (String file : files) {
                    InputStream ins = assetManager.open("profiles/"+file) ;
                    byte[] by = new byte[ins.available()] ;
                    ins.read(by) ;
                    ins.close() ;
                    String fileString = new String(by) ;
                    // x is the file's position in the listing; the language's column in every
                    // probability array is its position in langlist.
                    ProcessFileString(fileString,x,files.length);
                    x ++ ;
                }
            }
        }
        catch (IOException e){
            Log.e(TAG,"init language detector error");
        }
        // Runs one detection on a fixed sample string and logs the result at error level.
        Log.e(TAG, "おはようございます---" + DetectLanguage("おはようございます"));
    }
    void ProcessFileString(String fileString, int lang, int total_lang){
        LangProfile profile = JSON.decode(fileString,LangProfile.class);

        String languageName = profile.name;

        if (langlist.contains(languageName)){
            Log.e(TAG,"language already exist");
            return;
        }
        // The column is langlist's size, not the passed index, so columns stay packed in load
        // order after a skipped duplicate. For example, files A, A, B give A column 0 and B column
        // 1, and leave column 2 at 0.
        lang = langlist.size();
        langlist.add(languageName);

        for(String word : profile.freq.keySet()) {

            if(!wordLangProbMap.containsKey(word)) {
                wordLangProbMap.put(word, new double[total_lang]);
            }

            int len = word.length();
            // Only lengths 1 to 3 have a total in n_words; longer keys keep an all-zero array.
            if(len < 1 || len > 3) continue;
            //get the freq. of current word for current lang and convert it to a probability.
            double prob = (double) profile.freq.get(word) / profile.n_words[len-1];
            // For example, a count of 50 for a two-character key with n_words[1] of 10000 stores
            // 0.005.
            wordLangProbMap.get(word)[lang] = prob;
        }
    }

    /**
     * Returns null for empty text or when no profile was loaded. Otherwise each language's score
     * is the sum of the probabilities of every matching n-gram.
     */
    String DetectLanguage(String artical){

        if (artical.length() < 1) return null ;

        double[] probs = new double[langlist.size()];

        int tot_lang = langlist.size() ;

        if(artical.length() >= 1){
            for(int i=0; i< artical.length();i++){
                String word = artical.substring(i,i+1);

                double[] p = wordLangProbMap.get(word);
                if(p != null) {
                    for (int j = 0; j < tot_lang; j++) {
                        probs[j] += p[j];
                    }
                }
            }
        }
        if(artical.length() >= 2){
            // A text of length L gives L-1 pairs; for example, abc yields ab and bc.
            for(int i=0; i<artical.length()-1;i++){
                String word = artical.substring(i,i+2);

                double[] p = wordLangProbMap.get(word);
                if(p != null) {
                    for (int j = 0; j < tot_lang; j++) {
                        probs[j] += p[j];
                    }
                }
            }
        }
        if(artical.length() >= 3){
            for(int i=0; i<artical.length()-2;i++){
                String word = artical.substring(i,i+3);

                double[] p = wordLangProbMap.get(word);
                if(p != null) {
                    for (int j = 0; j < tot_lang; j++) {
                        probs[j] += p[j];
                    }
                }
            }
        }
        //select most probable language
        double maxProb = 0.0;
        int maxIndex = 0;
        for(int j=0;j<tot_lang;j++) {
            // The strict comparison keeps the earlier language on a tie, and when every score is 0
            // the first loaded language is returned.
            if(probs[j] > maxProb) {
                maxProb = probs[j];
                maxIndex = j;
            }
        }

        return (tot_lang > 0) ? langlist.get(maxIndex) : null;
    }
}
