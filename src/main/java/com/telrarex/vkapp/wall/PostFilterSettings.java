package com.telrarex.vkapp.wall;

import java.util.Arrays;
import java.util.List;

/**
 * Both flags start false, so neither the letter filter nor the copy-post skip runs until they are
 * set. Phrase lists are matched after both sides are lowered, so case in the entries makes no
 * difference.
 */
public class PostFilterSettings {

    // posts containing any of these phrases (ignoring case) are skipped
    public static final List<String> BLOCKED_PHRASES = Arrays.asList("http://", "https://", "[club", "[public", "[wall", "[id",
            "на стену", "репост", "лайк", "vk.", "предложить новость", "на нашу стену",
            "на стене", "сохрани", "ВНИМАНИЕ", "periscope", "нажимаем на фото", "оцениваем", "к чату",
            "жмём на фото", "жмем на фото", "под фото", "ой чат", "делись", "жми на фото", "жмите на фото",
            "нажимай на фото", "добавь себе", ".com", "на сайте",
            "ЗАРАБОТКА В ИНТЕРНЕТЕ", ".net", ".ru", ".com", "кидайте",
            "Работа в", "ВЫПЛАТЫ ЕЖЕДНЕВНЫЕ", "заработок", "обавляйтесь в друзья", "AliExpress",
            "работы на дому", "работа на дому", "\"Работа\"", "ali", " али ", "kupikot", "XATKI.NET", "кэшбэк");

    // when the filter is enabled, posts containing any of these letters as a word are skipped
    public static final List<String> SHORT_WORD_STOPS = Arrays.asList(
            "а", "о", "и", "е", "у", "я", "й", "в", "ф", "х", "б", "г", "ш", "ч", "т", "А", "О", "И", "Е", "У", "Я", "Й", "В", "Ф", "Х", "Б", "Г", "Ш", "Ч", "Т"
    );

    // texts removed from the post text
    public static final List<String> IGNORED_TEXTS = Arrays.asList("undefined", "anekdotov.net", "За рецепт спасибо группе Диетические рецепты");

    /**
     * When true, PostParser also rejects texts that contain any SHORT_WORD_STOPS entry as a word.
     */
    private boolean enabled;
    /**
     * Whether posts of the "copy" type are skipped.
     */
    private boolean active;

    public int getMaxTextLength() {
        return maxTextLength;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getMaxCommentLength() {
        return maxCommentLength;
    }

    /**
     * Lengths are String.length() values. PostParser skips texts longer than 3000 after cleaning.
     */
    private int maxTextLength = 3000;
    private int maxCommentLength = 2000;
    private int maxPosts = 500;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A custom wall is paged until the cache holds this many posts.
     */
    public int getMaxPosts() {
        return maxPosts;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

}
