/*
 * Compile-time annotation processor that, for each type carrying @ClassMapping, writes one new
 * source class per mapping, copying selected fields. init turns -A compiler options into per-topic
 * default packages and default annotation lists. process hands each annotated type to buildClass,
 * which picks the class annotations, fields and package, then writes the file through the Filer.
 * Field selection and renaming follow the @FieldMapping entry whose topic matches. Lombok
 * annotations come first from those written in the @ClassMapping, then from the topic's option
 * default, then @Getter and @Setter.
 */
package com.quadanix.code.processor;

import com.google.auto.service.AutoService;
import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.quadanix.code.annotation.ClassMapping;
import com.quadanix.code.annotation.ClassMappings;
import com.quadanix.code.annotation.FieldMapping;
import com.quadanix.code.annotation.FieldMappings;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.SimpleAnnotationValueVisitor9;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

import lombok.Getter;
import lombok.Setter;

/**
 * {@link javax.annotation.processing.Processor} 用于处理 {@link ClassMapping}
 */
@AutoService(Processor.class)
public class EntityProcessor extends AbstractProcessor {

    /**
     * 文件工具类
     */
    private Filer filer;
    /**
     * 语言建模工具类
     */
    private Types types;

    /**
     * Element utilities, used in init to turn option class names into type elements and to look up
     * the mapping annotation types.
     */
    private Elements elements;
    /**
     * 信息输出工具
     */
    private Messager messager;
    /**
     * 注解查找
     */
    private AnnotationElement annotationElement;
    /**
     * 各个{@code topic}的默认包
     */
    private Map<String, String> defaultPackages;
    /**
     * 各个{@code topic}默认的注解
     */
    private Map<String, List<AnnotationSpec>> defaultLombok;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        // Must run first: AbstractProcessor stores the environment here and rejects a second init.
        super.init(processingEnv);
        this.filer = processingEnv.getFiler();
        this.messager = processingEnv.getMessager();
        this.types = processingEnv.getTypeUtils();
        this.elements = processingEnv.getElementUtils();
        // The four mapping annotation types are resolved once here and reused by getLombok for
        // type comparisons.
        this.annotationElement = new AnnotationElement(elements);
        // Options are read by key prefix: entitystruct.defaultPackage.<topic> and
        // entitystruct.defaultLombok.<topic>.
        Map<String, String> options = processingEnv.getOptions();
        // The prefix is stripped to leave the topic, so -Aentitystruct.defaultPackage.vo=a.b.vo
        // gives {vo -> a.b.vo}. For defaultLombok the value is split on commas and each name is
        // resolved to a type element, with unresolved names dropped: lombok.Getter,lombok.Data
        // gives {vo -> [@Getter, @Data]}.
        defaultPackages = options.entrySet().stream().filter(entry -> entry.getKey().startsWith("entitystruct.defaultPackage."))
                .filter(entry -> Objects.nonNull(entry.getValue()))
                .collect(Collectors.toMap(entry -> entry.getKey().replaceFirst("^entitystruct\\.defaultPackage\\.", ""), Map.Entry::getValue));
        //字符串转TypeElement
        defaultLombok = options.entrySet().stream().filter(entry -> entry.getKey().startsWith("entitystruct.defaultLombok."))
                .filter(entry -> Objects.nonNull(entry.getValue()))
                .collect(Collectors.toMap(entry -> entry.getKey().replaceFirst("^entitystruct\\.defaultLombok\\.", ""),
                        entry -> Arrays.stream(entry.getValue().split(","))
                                .map((className) -> elements.getTypeElement(className))
                        .filter(Objects::nonNull).map(element -> AnnotationSpec.builder(ClassName.bestGuess(element.getQualifiedName().toString())).build()).collect(Collectors.toList())));
        // Printed as a warning on every init, whether or not any option is set.
        messager.printMessage(Diagnostic.Kind.WARNING, """
                在需要生成类的DTO,VO等行为添加@ClassMapping即可编译生成对应的类
                在对应的字段添加@FieldMapping可以修改字段的行为""");
        // The configuration hint appears only when neither option family supplied a single entry.
        if (defaultPackages.size() == 0 && defaultLombok.size() == 0) {
            messager.printMessage(Diagnostic.Kind.WARNING, """
                    可以在pom.xml添加以下信息为生成的DTO,VO等添加默认行为<plugin>
                        <groupId>org.apache.maven.plugins</groupId>
                        <artifactId>maven-compiler-plugin</artifactId>
                        <version>3.5.1</version>
                        <configuration>
                            <source>1.8</source>
                            <target>1.8</target>
                            <annotationProcessorPaths>
                                <path>
                                    <groupId>org.mapstruct</groupId>
                                    <artifactId>mapstruct-processor</artifactId>
                                    <version>${org.mapstruct.version}</version>
                                </path>
                            </annotationProcessorPaths>
                            <!-- due to problem in maven-compiler-plugin, for verbose mode add showWarnings -->
                            <showWarnings>true</showWarnings>
                            <compilerArgs>
                                <arg>
                                    -Aentitystruct.defaultPackage.{topic}=你的{topic}主题类需要放的目录包
                                </arg>
                                <arg>
                                    --Aentitystruct.defaultLombok.{topic}=默认lombok注解类，例如lombok.Setter,lombok.Getter
                                </arg>
                            </compilerArgs>
                        </configuration>
                    </plugin>
                    其中{topic}对应@ClassMapping的注解中的topic,defaultPackage配置对应@ClassMapping给packageName赋予默认值""");
        }
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // All four annotation types are listed, including the containers, because repeated
        // annotations reach the processor only as their container.
        return Set.of(ClassMapping.class.getCanonicalName(), ClassMappings.class.getCanonicalName(),
                FieldMappings.class.getCanonicalName(), FieldMapping.class.getCanonicalName());
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.RELEASE_11;
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Both forms are queried: a single @ClassMapping is recorded as itself, while two or more
        // on one type are recorded only inside an implicit @ClassMappings. Only type elements are
        // passed on to buildClass.
        Optional.of(roundEnv)
                .map((env) -> env.getElementsAnnotatedWithAny(Set.of(ClassMappings.class, ClassMapping.class)))
                .stream()
                .flatMap(Collection::stream).filter((it) -> it instanceof TypeElement)
                .map((element) -> (TypeElement) element).forEach(this::buildClass);
        // Returning true claims these annotations, so they are not offered to later processors.
        return true;
    }

    /**
     * 构建文件
     */
    private void buildClass(TypeElement element) {
        // getAnnotationsByType looks through the container, so one mapping or several both come
        // back as a flat array.
        ClassMapping[] annotationsByType = element.getAnnotationsByType(ClassMapping.class);
        // Maps each topic to the lombok annotations written in its mapping. Topics with none
        // written are dropped so the fallbacks apply. Example: mappings vo with Data=@Data and dto
        // with nothing give {vo -> [@Data]}, so dto falls back to its option default or @Getter
        // and @Setter. If two mappings share a topic, the later one's list wins.
        final Map<String, List<AnnotationSpec>> topicLombok = getLombok(element.getAnnotationMirrors()).entrySet().stream()
                .filter(entry -> entry.getValue().size() != 0)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Each mapping becomes its own top-level class and source file.
        Optional.ofNullable(annotationsByType).stream().flatMap(Stream::of).forEach(mapping -> {
            // The generated class copies the source type's modifiers, less those a top-level class
            // can't carry, and takes the lombok set chosen for its topic.
            TypeSpec dto = TypeSpec.classBuilder(mapping.className())
                    .addModifiers(element.getModifiers().stream()
                            .filter(modifier -> !Set.of(Modifier.STATIC, Modifier.PRIVATE, Modifier.PROTECTED).contains(modifier))
                            .toArray(Modifier[]::new))
                    .addFields(annotationsFields(element, mapping))
                    .addAnnotations(topicLombok.getOrDefault(mapping.topic(), defaultLombok.getOrDefault(mapping.topic(),
                            List.of(AnnotationSpec.builder(Getter.class).build(),
                                    AnnotationSpec.builder(Setter.class).build()))))
                    .build();
            // Package order: an explicit packageName, else the topic's option default, else the
            // source type's package. Example: topic vo with no packageName and option vo=a.b.vo
            // writes into a.b.vo; without the option the class sits beside the source type.
            JavaFile file = JavaFile.builder("".equals(mapping.packageName()) ?
                            defaultPackages.getOrDefault(mapping.topic(), this.getPackageName(element)) : mapping.packageName()
                    , dto).build();
            try {
                // The Filer accepts each generated type name only once per compilation, so two
                // mappings that resolve to the same package and className fail here. The error is
                // reported and the rethrown exception stops the remaining mappings.
                file.writeTo(filer);
            } catch (IOException e) {
                messager.printMessage(Diagnostic.Kind.ERROR, "写入:" + mapping + "失败,信息是" + e);
                throw new RuntimeException(e);
            }
        });
    }


    private List<FieldSpec> annotationsFields(TypeElement element, ClassMapping mapping) {
        return element.getEnclosedElements().stream()
                .filter((ele) -> ElementKind.FIELD.equals(ele.getKind()))
                .filter(ele -> mapping.includeAllFields() || (ele.getAnnotationsByType(FieldMapping.class) != null &&
                        Arrays.stream(ele.getAnnotationsByType(FieldMapping.class))
                                .map(FieldMapping::topic)
                                .collect(Collectors.toSet()).contains(mapping.topic())))
                .filter(ele -> Arrays.stream(ele.getAnnotationsByType(FieldMapping.class))
                        .filter(fieldMapping -> mapping.topic().equals(fieldMapping.topic()))
                        .findFirst()
                        .map((fieldMapping) -> !fieldMapping.excluded())
                        .orElse(true))
                .map(ele -> {
                    // An empty or absent name keeps the source field's name. final is not copied, as
                    // the generated field has no initializer.
                    String name = Arrays.stream(ele.getAnnotationsByType(FieldMapping.class))
                            .filter((fieldMapping) -> mapping.topic().equals(fieldMapping.topic()))
                            .findFirst()
                            .map(FieldMapping::name).orElse("");
                    // TypeName.get keeps the declared type, generics included. Modifiers such as
                    // private or static are carried over, but the source field's annotations are
                    // not.
                    return FieldSpec.builder(TypeName.get(ele.asType()),
                            "".equals(name) ? ele.getSimpleName().toString() : name, ele.getModifiers()
                                    .stream().filter(modifier -> modifier != Modifier.FINAL).toArray(Modifier[]::new)).build();
                })
                .collect(Collectors.toList());
    }

    /**
     * Merges the per-topic results of every annotation on the type; a topic seen again later
     * overwrites the earlier list.
     */
    private Map<String, List<AnnotationSpec>> getLombok(List<? extends AnnotationMirror> mirrors) {
        Map<String, List<AnnotationSpec>> map = new HashMap<>();
        mirrors.stream().map(this::getLombok).forEach(map::putAll);
        return map;
    }

    /**
     * A single mapping yields one entry, from topic to lombok list. A container is opened and each
     * nested mapping is handled by this same method. Any other annotation yields an empty map.
     */
    private Map<String, List<AnnotationSpec>> getLombok(AnnotationMirror annotationMirror) {
        var annotationType = annotationMirror.getAnnotationType();
        var elementValues = annotationMirror.getElementValues();
        HashMap<String, List<AnnotationSpec>> /* topic->lombok */
                result = new HashMap<>();
        // Annotation kinds are told apart with Types.isSameType against the types cached in
        // annotationElement.
        if (isAnySameType(annotationType, annotationElement.getClassMapping().asType(),
                annotationElement.getFieldMapping().asType())) {
            result.put(getAnnotationUnionTopicParam(annotationMirror), getAnnotationLombokParam(annotationMirror));
        } else if (isAnySameType(annotationType, annotationElement.getClassMappings().asType(),
                annotationElement.getFieldMappings().asType())) {
            // The container's only member is its value array. Elements of that list that are
            // AnnotationMirror instances are each passed back through this method.
            elementValues.values().stream().map(AnnotationValue::getValue)
                    .filter(it -> it instanceof List<?>)
                    .map(it -> (List<?>) it)
                    .flatMap(List::stream)
                    .filter(it -> it instanceof AnnotationMirror)
                    .map(it -> (AnnotationMirror) it)
                    .map(this::getLombok)
                    .forEach(result::putAll);
        }
        return result;
    }

    /**
     * True when the type matches at least one candidate; false when none do, including when no
     * candidates are given.
     */
    private boolean isAnySameType(TypeMirror type, TypeMirror... candidates) {
        return Arrays.stream(candidates)
                .map((it) -> this.types.isSameType(type, it)).filter((it) -> it).findFirst()
                .orElse(false);
    }

    /**
     * 获取参数的topic的值
     *
     * @param annotationMirror 镜像注解
     * @return topic字段的值
     */
    private String getAnnotationUnionTopicParam(AnnotationMirror annotationMirror) {
        // Reads only the explicitly written topic value, decoded by AnnotationStringVisitor. It
        // yields "" when no topic element is present.
        return annotationMirror.getElementValues().entrySet().stream()
                .filter(entry -> entry.getKey().getSimpleName().contentEquals("topic"))
                .map(Map.Entry::getValue)
                .map(value -> value.accept(new AnnotationStringVisitor(), null))
                .findFirst().orElse("");
    }

    /**
     * 获取镜像注解lombok的信息
     *
     * @param annotationMirror 镜像注解
     * @return lombok的信息
     */
    private List<AnnotationSpec> getAnnotationLombokParam(AnnotationMirror annotationMirror) {
        // getElementValues holds only members written in the source, so unwritten lombok members
        // add nothing. Each written value is rebuilt by AnnotationSpec.get with its own arguments,
        // so Builder=@Builder(toBuilder = true) puts @Builder(toBuilder = true) on the generated
        // class.
        return annotationMirror.getElementValues()
                .entrySet().stream()
                .filter((entry) -> entry.getKey().getSimpleName().contentEquals("Getter") ||
                        entry.getKey().getSimpleName().contentEquals("Setter") ||
                        entry.getKey().getSimpleName().contentEquals("Builder") ||
                        entry.getKey().getSimpleName().contentEquals("Data") ||
                        entry.getKey().getSimpleName().contentEquals("ToString") ||
                        entry.getKey().getSimpleName().contentEquals("EqualsAndHashCode") ||
                        entry.getKey().getSimpleName().contentEquals("AllArgsConstructor") ||
                        entry.getKey().getSimpleName().contentEquals("NoArgsConstructor") ||
                        entry.getKey().getSimpleName().contentEquals("SuperBuilder")
                )
                .map(Map.Entry::getValue)
                .map(value -> value.accept(new AnnotationSpecVisitor(), null))
                .collect(Collectors.toList());
    }

    /**
     * 获取对应类编译后的包名
     */
    public String getPackageName(TypeElement type) {

        // A top-level type's enclosing element is its package, which is returned at once. A nested
        // type such as p.A.B climbs through A until it reaches p.
        Element element = type.getEnclosingElement();

        if (element instanceof PackageElement) {
            return ((PackageElement) element).getQualifiedName().toString();
        }

        // Stops at the first package or when the chain runs out.
        while (!(element instanceof PackageElement) && element != null) {
            element = element.getEnclosingElement();
        }

        if (element != null) {
            return ((PackageElement) element).getQualifiedName().toString();
        }

        // "" is the default package for the JavaFile built in buildClass.
        return "";
    }


    /**
     * 注解字符串值
     */
    static class AnnotationStringVisitor extends SimpleAnnotationValueVisitor9<String, Void> {
        /**
         * Only string values are decoded; other value kinds fall to the visitor's default result.
         */
        @Override
        public String visitString(String s, Void v) {
            return s;
        }
    }

    /**
     * 注解Annoation的值
     */
    static class AnnotationSpecVisitor extends SimpleAnnotationValueVisitor9<AnnotationSpec, Void> {
        /**
         * AnnotationSpec.get rebuilds the mirror with its type and written members, so it can be
         * re-emitted on the generated class.
         */
        @Override
        public AnnotationSpec visitAnnotation(AnnotationMirror mirror, Void unused) {
            return AnnotationSpec.get(mirror);
        }
    }

    /**
     * 需要用到的注解的类信息
     */
    static class AnnotationElement {
        /**
         * Resolved once by class name through Elements when the processor is initialised, then
         * only read.
         */
        private final TypeElement classMappings;
        private final TypeElement fieldMappings;
        private final TypeElement classMapping;
        private final TypeElement fieldMapping;

        public AnnotationElement(Elements elementUtils) {
            this.classMappings = elementUtils.getTypeElement(ClassMappings.class.getName());
            this.fieldMappings = elementUtils.getTypeElement(FieldMappings.class.getName());
            this.classMapping = elementUtils.getTypeElement(ClassMapping.class.getName());
            this.fieldMapping = elementUtils.getTypeElement(FieldMapping.class.getName());
        }

        public TypeElement getClassMappings() {
            return classMappings;
        }

        public TypeElement getFieldMappings() {
            return fieldMappings;
        }

        public TypeElement getClassMapping() {
            return classMapping;
        }

        public TypeElement getFieldMapping() {
            return fieldMapping;
        }
    }


}
