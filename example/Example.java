// Plays Gradle's part for the sample app: Gradle 7.6 runs in-process through ProjectBuilder, which evaluates
// build.gradle but reads no gradle.properties, fires no after-evaluate listeners, runs no task and never finishes
// the build. This program does those steps as Gradle does them.
//   java --add-opens java.base/java.lang=ALL-UNNAMED -cp target/classes:$(cat target/classpath.txt) \
//       example/Example.java example/app <task>...
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import org.gradle.BuildResult;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.properties.GradleProperties;
import org.gradle.api.internal.tasks.TaskPropertyUtils;
import org.gradle.api.internal.tasks.properties.OutputFilePropertyType;
import org.gradle.api.internal.tasks.properties.PropertyValue;
import org.gradle.api.internal.tasks.properties.PropertyVisitor;
import org.gradle.api.internal.tasks.properties.PropertyWalker;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.TaskExecutionException;
import org.gradle.internal.build.event.BuildEventListenerRegistryInternal;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.testfixtures.ProjectBuilder;

public class Example {

    /**
     * args[0] is the app folder and the remaining arguments are task names, run in the given
     * order; the process exits with status 0 on success and 1 after any failure.
     */
    public static void main(String[] args) {
        try {
            // An empty map of extra properties means only the app folder's gradle.properties
            // supplies values here.
            Project project = load(new File(args[0]), Collections.emptyMap());
            for (String variant : new String[] {"Debug", "Release"}) {
                // Matching is a case-sensitive substring test, so assembleDebug is listed under
                // debug but a task named debugHelper is not.
                System.out.println(variant.toLowerCase() + ": " + String.join(", ",
                        project.getTasks().getNames().stream().filter(n -> n.contains(variant)).toArray(String[]::new)));
            }
            // finish sits in finally so the build-finished listeners run and shared build services
            // stop even when a task throws; the exception still reaches the outer catch.
            try {
                run(project, Arrays.copyOfRange(args, 1, args.length));
            } finally {
                finish(project);
            }
        } catch (Throwable t) {
            // Failures from load, run or finish all end here.
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /** A fresh project on appDir with appDir/gradle.properties and extraProperties (these win), evaluated. */
    public static Project load(File dir, Map<String, String> extraProperties) {
        // Made absolute against the working directory so the project folder and its .gradle home
        // do not depend on how the path was written.
        File appDir = dir.getAbsoluteFile();
        Map<String, Object> properties = new HashMap<>();
        File file = new File(appDir, "gradle.properties");
        if (file.isFile()) {
            Properties fromFile = new Properties();
            try (Reader reader = new FileReader(file)) {
                fromFile.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Keys and values from a properties file are strings.
            fromFile.forEach((k, v) -> properties.put((String) k, v));
        }
        // Extra properties go in after the file's entries, so on a shared key they win: a=1 in the
        // file and a=2 passed in gives 2.
        properties.putAll(extraProperties);

        ProjectInternal project = (ProjectInternal) ProjectBuilder.builder().withProjectDir(appDir)
                .withGradleUserHomeDir(new File(appDir, ".gradle")).build();
        // Each value also becomes an extra property of the project, so build.gradle can read it by
        // name.
        properties.forEach((k, v) -> project.getExtensions().getExtraProperties().set(k, v));
        // find gives null for a name that is absent; mergeProperties copies the map and lets
        // others override on a shared key, leaving properties unchanged.
        GradleProperties gradleProperties = new GradleProperties() {
            public Object find(String name) {
                return properties.get(name);
            }

            public Map<String, Object> mergeProperties(Map<String, Object> others) {
                Map<String, Object> merged = new HashMap<>(properties);
                merged.putAll(others);
                return merged;
            }
        };
        // If this call were left out, the walk below could find no instance to swap and load would
        // throw.
        project.getServices().get(GradleProperties.class); // services are made on first use
        // Identity-based, so each object is visited once even when equals treats distinct objects
        // as equal, and cycles between registries end.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        if (replaceEmptyGradleProperties(project.getServices(), gradleProperties, seen) == 0) {
            throw new IllegalStateException("No Gradle properties service found to replace");
        }
        // build.gradle is applied only after the swap, so property lookups made while it is
        // evaluated see the merged values.
        project.apply(Collections.singletonMap("from", new File(appDir, "build.gradle")));
        // Listeners registered during evaluation run here with the project's current state;
        // whatever they create exists before load returns.
        project.getProjectEvaluationBroadcaster().afterEvaluate(project, project.getState());
        return project;
    }

    /** ProjectBuilder binds an empty Gradle properties service: swap it, in the registries holding it, for ours. */
    private static int replaceEmptyGradleProperties(Object node, GradleProperties replacement, Set<Object> seen) {
        // Null and already-visited nodes count as zero replacements, which also stops cycles.
        if (node == null || !seen.add(node)) {
            return 0;
        }
        int replaced = 0;
        // Only map values are walked, never map keys.
        if (node instanceof Collection || node instanceof Map) {
            for (Object element : node instanceof Map ? ((Map<?, ?>) node).values() : (Collection<?>) node) {
                replaced += replaceEmptyGradleProperties(element, replacement, seen);
            }
        } else if (node instanceof ServiceRegistry || node.getClass().getName().startsWith("org.gradle.internal.service.")) {
            // Walking the superclass chain reaches private fields declared in parent classes.
            for (Class<?> c = node.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // A primitive cannot hold a service, and static fields are skipped.
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        Object value = field.get(node);
                        // Every match is swapped and counted, so each registry holding the empty
                        // instance gets the replacement.
                        if (field.getName().equals("instance") && value != null
                                && value.getClass().getName().endsWith("$EmptyGradleProperties")) {
                            field.set(node, replacement);
                            replaced++;
                        } else {
                            replaced += replaceEmptyGradleProperties(value, replacement, seen);
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return replaced;
    }

    /** Runs each task after its dependencies (and the tasks of the run it must run after), then its finalizers; each once. */
    public static void run(Project project, String... taskNames) {
        // Set before any task runs, so code that reads the requested task names sees this run's
        // list.
        project.getGradle().getStartParameter().setTaskNames(Arrays.asList(taskNames));
        // Gradle instantiates the build services subscribed as build-event listeners when execution starts.
        ((ProjectInternal) project).getServices().get(BuildEventListenerRegistryInternal.class)
                .getSubscriptions().forEach(Provider::get);
        // As Gradle does when it builds the task graph, each task's dependencies and finalizers are resolved once.
        Map<Task, Set<Task>> dependencies = new HashMap<>();
        Map<Task, Set<Task>> finalizers = new HashMap<>();
        for (String name : taskNames) {
            // getByName throws for an unknown name before any task has run.
            collect(project.getTasks().getByName(name), dependencies, finalizers);
        }
        // Shared by all requested tasks, so a task needed by two of them runs once.
        Set<Task> done = new HashSet<>();
        for (String name : taskNames) {
            execute(project.getTasks().getByName(name), dependencies, finalizers, done);
        }
    }

    private static void collect(Task task, Map<Task, Set<Task>> dependencies, Map<Task, Set<Task>> finalizers) {
        // The entry is stored before recursing, so a cycle reaches a task that is already present
        // and returns.
        if (!dependencies.containsKey(task)) {
            // Gradle runs independent tasks in name order.
            dependencies.put(task, new TreeSet<>(task.getTaskDependencies().getDependencies(task)));
            finalizers.put(task, new TreeSet<>(task.getFinalizedBy().getDependencies(task)));
            dependencies.get(task).forEach(t -> collect(t, dependencies, finalizers));
            // Finalizers are collected too, so they have entries in both maps; execute looks up
            // both for every task it runs.
            finalizers.get(task).forEach(t -> collect(t, dependencies, finalizers));
        }
    }

    private static void execute(Task task, Map<Task, Set<Task>> dependencies, Map<Task, Set<Task>> finalizers, Set<Task> done) {
        // A task is marked done before its dependencies run, so a dependency cycle ends instead of
        // recursing forever.
        if (!done.add(task)) {
            return;
        }
        // mustRunAfter only orders tasks that run anyway.
        Set<Task> before = new TreeSet<>(dependencies.get(task));
        // If a must run after b and only a is requested, b is not in the map and a runs alone; if
        // both are requested, b runs first.
        task.getMustRunAfter().getDependencies(task).stream().filter(dependencies::containsKey).forEach(before::add);
        for (Task dependency : before) {
            execute(dependency, dependencies, finalizers, done);
        }
        // A disabled task's dependencies have already run and its finalizers still run; only its
        // actions are skipped.
        if (!task.getEnabled()) {
            System.out.println("> Task " + task.getPath() + " SKIPPED");
        } else {
            System.out.println("> Task " + task.getPath());
            try {
                createOutputLocations((TaskInternal) task);
                for (Action<? super Task> action : task.getActions()) {
                    action.execute(task);
                }
            } catch (Throwable t) {
                // The exception passes through every enclosing execute and run, so no later task
                // runs and this task's finalizers do not run.
                throw new TaskExecutionException(task, t);
            }
        }
        for (Task finalizer : finalizers.get(task)) {
            execute(finalizer, dependencies, finalizers, done);
        }
    }

    /** As Gradle does before a task's actions: its output directories and the parents of its output files exist. */
    private static void createOutputLocations(TaskInternal task) {
        PropertyWalker walker = ((ProjectInternal) task.getProject()).getServices().get(PropertyWalker.class);
        TaskPropertyUtils.visitProperties(walker, task, new PropertyVisitor.Adapter() {
            @Override
            public void visitOutputFileProperty(String name, boolean optional, PropertyValue value, OutputFilePropertyType type) {
                // A provider is unwrapped, and a provider with no value becomes null.
                Object location = value.call();
                if (location instanceof Provider) {
                    location = ((Provider<?>) location).getOrNull();
                }
                // Only single files and single directories are handled; the FILES and DIRECTORIES
                // types, and absent values, are left alone.
                if (location == null || type == OutputFilePropertyType.FILES || type == OutputFilePropertyType.DIRECTORIES) {
                    return;
                }
                File file = task.getProject().file(location);
                (type == OutputFilePropertyType.DIRECTORY ? file : file.getParentFile()).mkdirs();
            }
        });
    }

    /** Finishes the build: the build-finished listeners run, which also stops the shared build services. */
    @SuppressWarnings("deprecation") // the listener type Gradle itself still broadcasts to
    public static void finish(Project project) {
        GradleInternal gradle = (GradleInternal) project.getGradle();
        // The result is named "Build" and carries no failure.
        gradle.getBuildListenerBroadcaster().buildFinished(new BuildResult("Build", gradle, null));
    }
}
