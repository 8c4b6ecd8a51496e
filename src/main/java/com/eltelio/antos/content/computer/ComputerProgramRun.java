/*
 * Tracks one pass through a computer program, either a quiz or a branching story of nodes. The
 * constructor either draws and shuffles the quiz questions and their answers or enters the start
 * node. choose moves the run forward only when the caller's sequence number matches, and snapshot
 * renders the current state as JSON for display. For stories, flags set and cleared on entering
 * nodes decide which choices are offered.
 */
package com.eltelio.antos.content.computer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.random.RandomGenerator;

public final class ComputerProgramRun {
    private final ComputerProgramData.Program program;
    /**
     * A random UUID that identifies this run and is reported as "run" in snapshots.
     */
    private final String token = UUID.randomUUID().toString();
    private final List<QuizQuestion> questions = new ArrayList<>();
    private final Set<String> flags = new HashSet<>();
    /**
     * Index of the current quiz question; once it equals the question count, the quiz is finished.
     */
    private int question;
    private int score;
    private int sequence;
    /**
     * Only set for stories, so it stays null in quiz runs.
     */
    private String node;
    private boolean aborted;

    public ComputerProgramRun(ComputerProgramData.Program program, RandomGenerator random) {
        this.program = program;
        if (program.type().equals("quiz")) {
            List<ComputerProgramData.Question> pool = new ArrayList<>(program.questions());
            shuffle(pool, random);
            // questionsPerRun must not exceed the pool size, or subList throws.
            for (ComputerProgramData.Question definition : pool.subList(0, program.questionsPerRun())) {
                List<Answer> answers = new ArrayList<>();
                for (int i = 0; i < definition.answers().size(); i++) {
                    // Correctness is tied to each answer before shuffling, so it survives the
                    // reorder; with correct = 2, the third listed answer is the right one wherever
                    // it lands.
                    answers.add(new Answer(definition.answers().get(i), i == definition.correct()));
                }
                shuffle(answers, random);
                questions.add(new QuizQuestion(definition, List.copyOf(answers)));
            }
        } else {
            enter(program.start());
        }
    }

    public ComputerProgramData.Program program() {
        return program;
    }

    public String token() {
        return token;
    }

    public int sequence() {
        return sequence;
    }

    public boolean finished() {
        // A story finishes when the current node has a non-blank ending.
        return aborted || (program.type().equals("quiz") ? question >= questions.size() : !currentNode().ending().isBlank());
    }

    public boolean quizRewardEligible() {
        // With rewardOn "complete", any finished quiz qualifies; otherwise the score must be
        // perfect, for example 5 of 5.
        return !aborted && program.type().equals("quiz") && finished() && (program.rewardOn().equals("complete") || score == questions.size());
    }

    public ComputerProgramData.Node currentNode() {
        return program.nodes().get(node);
    }

    /**
     * A stale or repeated submission has a sequence number that does not match, so it returns
     * false and changes nothing.
     */
    public boolean choose(int choice, int expectedSequence) {
        if (expectedSequence != sequence || finished() || choice < 0) {
            return false;
        }
        if (program.type().equals("quiz")) {
            List<Answer> answers = questions.get(question).answers();
            // choice indexes the shuffled answers, in the same order that snapshot lists them.
            if (choice >= answers.size()) {
                return false;
            }
            if (answers.get(choice).correct()) {
                score++;
            }
            this.question++;
        } else {
            List<ComputerProgramData.Choice> choices = choices();
            // choice indexes the flag-filtered list, not the node's full choice list.
            if (choice >= choices.size()) {
                return false;
            }
            enter(choices.get(choice).destination());
        }
        sequence++;
        // A story still unfinished after its 4096th step is marked aborted, which makes finished
        // true.
        if (sequence >= 4096 && !finished()) {
            aborted = true;
        }
        return true;
    }

    public List<ComputerProgramData.Choice> choices() {
        if (program.type().equals("quiz") || finished()) {
            return List.of();
        }
        // A choice is offered only if its required flag is set (or it has none) and its forbidden
        // flag is not set.
        return currentNode().choices().stream().filter(choice -> choice.requiresFlag().isBlank() || flags.contains(choice.requiresFlag())).filter(choice -> choice.requiresNoFlag().isBlank() || !flags.contains(choice.requiresNoFlag())).toList();
    }

    private void enter(String destination) {
        node = destination;
        // Flags are cleared before they are set, so a flag in both lists ends up set.
        flags.removeAll(currentNode().clearFlags());
        flags.addAll(currentNode().setFlags());
    }

    public JsonObject snapshot() {
        JsonObject state = new JsonObject();
        state.addProperty("program", program.id().toString());
        state.addProperty("title", program.title());
        state.addProperty("run", token);
        state.addProperty("sequence", sequence);
        state.addProperty("status", aborted ? "aborted" : program.type() + (finished() ? "_done" : ""));
        JsonArray choices = new JsonArray();
        if (program.type().equals("quiz")) {
            state.addProperty("total", questions.size());
            // Capped so a finished three-question quiz reports 3 of 3, not 4.
            state.addProperty("question_number", Math.min(question + 1, questions.size()));
            if (finished()) {
                state.addProperty("score", score);
            } else {
                QuizQuestion current = questions.get(question);
                state.addProperty("text", current.definition().text());
                state.addProperty("item", current.definition().item());
                state.addProperty("entity", current.definition().entity());
                state.addProperty("green_tint", current.definition().greenTint());
                current.answers().forEach(answer -> choices.add(answer.text()));
            }
        } else {
            state.addProperty("text", currentNode().text());
            if (finished() && !aborted) {
                state.addProperty("ending", currentNode().ending());
                if (!currentNode().password().isBlank()) {
                    state.addProperty("password", currentNode().password());
                }
            } else {
                // An aborted story reaches here, but choices() returns an empty list because the
                // run counts as finished.
                choices().forEach(choice -> choices.add(choice.text()));
            }
        }
        state.add("choices", choices);
        return state;
    }

    /**
     * Fisher–Yates shuffle in place: each position i, from the end down, swaps with a random index
     * from 0 to i.
     */
    private static <T> void shuffle(List<T> values, RandomGenerator random) {
        for (int i = values.size() - 1; i > 0; i--) {
            int other = random.nextInt(i + 1);
            T value = values.get(i);
            values.set(i, values.get(other));
            values.set(other, value);
        }
    }

    private record Answer(String text, boolean correct) {
    }

    private record QuizQuestion(ComputerProgramData.Question definition, List<Answer> answers) {
    }
}
