/*
 * Gradle task that loads the project's compiled main classes, finds those annotated with JPA
 * Entity or Spring Data Document under the configured input package, and writes Java sources for a
 * REST stack for each one. The stack covers request interfaces, a repository, exceptions, a
 * service, view and param POJOs, a rest support layer and a controller. generate prepares the
 * `generated` directory, doGenerate builds a class loader over the compiled output and scans it,
 * and generateSuite gathers the FieldSource-annotated fields and fills one fresh JCodeModel per
 * entity. generaeSuite defines the types in dependency order, because each generator takes types
 * defined earlier as arguments. Each field's FieldSource annotation decides which generated types
 * get a matching property.
 */
package com.pellelio.cip.gradle.plugin;

import com.pellelio.cip.gradle.plugin.annotation.FieldDesc;
import com.pellelio.cip.gradle.plugin.annotation.FieldSource;
import com.pellelio.cip.gradle.plugin.annotation.FieldSources;
import com.pellelio.cip.gradle.plugin.annotation.SourceType;
import com.sun.codemodel.ClassType;
import com.sun.codemodel.JClass;
import com.sun.codemodel.JClassAlreadyExistsException;
import com.sun.codemodel.JCodeModel;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JFieldVar;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JMod;
import com.sun.codemodel.JVar;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import javax.persistence.Entity;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskAction;
import org.reflections.Reflections;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Repository;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no state of its own: every setting comes from the sourceGenerator extension and is passed
 * down as a method argument, and each entity's classes live in their own JCodeModel.
 */
public class SourceGeneratorTask extends DefaultTask {
    /**
     * Gradle runs this as the task's action. It prepares the output directory first, then
     * generates, and turns any failure into a GradleException so the build stops with the cause
     * attached.
     */
    @TaskAction
    public void generate() {
        // The extension must be registered under exactly this name and be a
        // SourceGeneratorExtension, because the cast and every later setting lookup depend on it.
        SourceGeneratorExtension sourceGeneratorExtension = (SourceGeneratorExtension) getProject().getExtensions().findByName("sourceGenerator");

        // 定义目标源代码路径, 默认为当前文件夹下的generated文件夹
        File targetDir = getProject().file("generated");
        // If the directory is missing it is created. If it exists and alwaysClean is set, it is
        // wiped and recreated so that sources for entities no longer scanned disappear. Otherwise
        // earlier files are left in place.
        if (!targetDir.exists()) {
            System.out.println("The `generated` dir not found. Creating one... ");
            targetDir.mkdir();
        } else if (sourceGeneratorExtension.isAlwaysClean()) {
            System.out.println("Clean up the previous generated source code. ");
            // deleteRecursively removes the directory itself as well as its contents, which is why
            // mkdir follows at once.
            FileSystemUtils.deleteRecursively(targetDir);
            targetDir.mkdir();
        }

        // Catching Throwable also covers linkage errors raised while loading or reflecting over
        // project classes, not only checked exceptions from the code model. The trace is printed
        // before wrapping so it shows even if Gradle hides nested causes.
        try {
            doGenerate(sourceGeneratorExtension);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new GradleException("Failed to generate source code", e);
        }
    }

    /**
     * Builds the scan classpath from the main source set's output, scans the input package for
     * persistent types, and generates one suite per class found. The project's main classes must
     * already be compiled before this task runs, or the scan finds nothing.
     */
    private void doGenerate(SourceGeneratorExtension sourceGeneratorExtension) throws Exception {
        // 获取扫描Entity的包路径
        System.out.println("inputPackage: " + sourceGeneratorExtension.getInputPackage());
        System.out.println("outputPackage: " + sourceGeneratorExtension.getOutputPackage());

        List<URL> listOfURL = new ArrayList<>();

        // The Java plugin convention must be applied, or getPlugin fails. Only the `main` source
        // set is used, so entities under test sources are never scanned.
        SourceSetContainer ssc = getProject()
                .getConvention().getPlugin(JavaPluginConvention.class).getSourceSets();
        SourceSet main = ssc.getByName("main");
        // The single compiled-classes directory of `main`. Its URL is the only extra entry on the
        // scan classpath.
        File classesDir = main.getOutput().getClassesDir();
        listOfURL.add(classesDir.toURI().toURL());

        System.out.println("scanning path: " + listOfURL);

        URL[] urls = listOfURL.toArray(new URL[]{});
        // The child loader delegates to the build's context loader first. So annotation types such
        // as Entity and Document, which the plugin also sees, resolve through the parent, while
        // project classes come from the classes directory.
        ClassLoader classLoader = new URLClassLoader(urls,
                Thread.currentThread().getContextClassLoader());

        // 使用反射获取注解了Entity或Document的类
        Reflections reflections = new Reflections(sourceGeneratorExtension.getInputPackage(), classLoader);
        // The Entity and Document results are merged into one set, so a class annotated with both
        // is generated only once.
        Set<Class<?>> matchedTypes =
                reflections.getTypesAnnotatedWith(Entity.class);
        matchedTypes.addAll(reflections.getTypesAnnotatedWith(Document.class));

        System.out.println("scanned classes: " + matchedTypes);

        // 构建目标源代码
        for (Class clazz : matchedTypes) {
            // Each entity is handled on its own. A failure in one stops the loop, and suites
            // already built stay on disk.
            generateSuite(sourceGeneratorExtension, clazz, getProject().file("generated").getPath());
        }
    }

    /**
     * Collects the entity's FieldSource fields in two forms: a list that fixes the order members
     * are emitted in, and a map from field to its annotation that the generators read back. Then
     * it fills a fresh code model and writes it out.
     */
    private void generateSuite(SourceGeneratorExtension sourceGeneratorExtension,
                               Class clazz, String outputDir) throws Exception {
        Map<Field, FieldSource> fieldsWithAnnotations = new HashMap<>();
        List<Field> fields = new ArrayList<>();
        // doWithFields visits the class's own declared fields and then those of its superclasses.
        // The filter in the third argument lets only annotated fields reach the callback, so every
        // map value is non-null.
        ReflectionUtils.doWithFields(clazz,
                field -> {
                    fieldsWithAnnotations.put(field, field.getAnnotation(FieldSource.class));
                    fields.add(field);
                },
                field -> field.isAnnotationPresent(FieldSource.class));
        // A fresh model per entity means class names only have to be unique within one entity's
        // suite.
        JCodeModel codeModel = new JCodeModel();

        generaeSuite(codeModel, sourceGeneratorExtension, clazz, fields, fieldsWithAnnotations, outputDir);

        // Nothing reaches disk before this call, so an exception in any generator leaves no
        // partial sources for this entity. build writes each defined class under directories that
        // follow its package.
        codeModel.build(new File(outputDir));
    }

    /**
     * Defines every class of one entity's suite in an order where each type exists before the
     * types that refer to it. For example, the request interfaces come before the repository,
     * service and params, and the support interface comes before its implementation and the
     * controller.
     */
    private void generaeSuite(JCodeModel codeModel,
                              SourceGeneratorExtension sourceGeneratorExtension,
                              Class clazz, List<Field> fields,
                              Map<Field, FieldSource> fieldsWithAnnotations, String outputDir) throws Exception {
        String modelName = clazz.getSimpleName();
        // Only the first character is lowered, e.g. "UserAccount" becomes "userAccount". This
        // value names injected fields and forms the URL path segment.
        String varName = StringUtils.uncapitalize(modelName);
        // Lets the generated code refer to the entity through its loaded Class, so it appears
        // under its real package and name.
        JClass modelClass = codeModel.ref(clazz);

        // 构建Search/Save request
        JDefinedClass modelSearchRequestClass = generateSearchRequestClass(codeModel, sourceGeneratorExtension, fields, fieldsWithAnnotations, modelName);
        // SearchRequest has only getters and SaveRequest has only setters. The later param classes
        // implement them, and the service and repository depend only on these interfaces.
        JDefinedClass modelSaveRequestClass = generateSaveRequestClass(codeModel, sourceGeneratorExtension, fields, fieldsWithAnnotations, modelName);

        // 构建Repository(接口+实现)源代码
        JDefinedClass repositoryDefineClass = generateRepositoryClass(codeModel, sourceGeneratorExtension, modelName, modelClass, modelSearchRequestClass);

        // 构建exception(继承RuntimeException)
        JDefinedClass exceptionClass = generateExceptionClass(codeModel, sourceGeneratorExtension, modelName);
        // The not-found exception extends the entity exception just defined, so callers catching
        // the entity exception also catch not-found cases.
        JDefinedClass notFoundExceptionClass = generateNotFoundExceptionClass(codeModel, sourceGeneratorExtension, modelName, exceptionClass);

        // 构建Service(接口+实现)源代码
        JDefinedClass serviceDefineClass = generateServiceDefinitionClass(codeModel, sourceGeneratorExtension, modelName, modelClass, modelSearchRequestClass, modelSaveRequestClass);
        // The service implementation depends on the repository and the not-found exception, so it
        // has to come after both.
        generateServiceImplClass(codeModel, sourceGeneratorExtension, serviceDefineClass, varName, modelName, modelClass, notFoundExceptionClass, repositoryDefineClass, modelSearchRequestClass, modelSaveRequestClass);

        // 构建list/detail view
        JDefinedClass listViewClass = generateListViewClass(codeModel, sourceGeneratorExtension, fields, fieldsWithAnnotations, modelName, modelClass);
        // The list and detail views each get their own property set, chosen by the List and Detail
        // source types respectively.
        JDefinedClass detailViewClass = generateDetailViewClass(codeModel, sourceGeneratorExtension, fields, fieldsWithAnnotations, modelName, modelClass);

        // 构建rest list的search query对象
        JDefinedClass searchParamClass = generateSearchParamClass(codeModel, sourceGeneratorExtension, fields, fieldsWithAnnotations, modelName, modelSearchRequestClass);

        // 构建rest create/update的save body object
        JDefinedClass saveParamClass = generateSaveParamClass(codeModel, sourceGeneratorExtension, fields, fieldsWithAnnotations, modelName, modelSaveRequestClass, "SaveParam", SourceType.Save);

        // 构建rest support接口
        JDefinedClass supportDefinedClass = generateRestSupportDefineClass(codeModel, sourceGeneratorExtension, modelName, modelClass, searchParamClass, saveParamClass, listViewClass, detailViewClass);

        // 构建rest support实现
        generateRestSupportImplClass(codeModel, sourceGeneratorExtension, supportDefinedClass, modelName, varName, modelClass, serviceDefineClass, searchParamClass, saveParamClass, listViewClass, detailViewClass);

        // An abstract component in the mock package that implements the support interface but
        // declares no methods. Being abstract lets it compile without implementing the five
        // interface methods.
        JDefinedClass supportMockClass = codeModel._class(JMod.PUBLIC | JMod.ABSTRACT, sourceGeneratorExtension.getOutputPackage() + ".rest.support.mock." + modelName + "RestSupportImpl", ClassType.CLASS);
        supportMockClass._implements(supportDefinedClass);
        supportMockClass.annotate(Component.class);

        // 构建rest controller
        generateControllerClass(codeModel, sourceGeneratorExtension, varName, modelName, supportDefinedClass, listViewClass, detailViewClass, searchParamClass, saveParamClass);
    }

    /**
     * Defines <Model>NotFoundException in the exception subpackage. It has a no-argument
     * constructor plus message, message-and-cause and cause constructors, each passing its
     * arguments straight to super.
     */
    private JDefinedClass generateNotFoundExceptionClass(JCodeModel codeModel, SourceGeneratorExtension sourceGeneratorExtension, String modelName, JDefinedClass exceptionClass) throws JClassAlreadyExistsException {
        JDefinedClass notFoundExceptionClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".exception." + modelName + "NotFoundException", ClassType.CLASS);
        notFoundExceptionClass._extends(exceptionClass);

        // Has an empty body, so it relies on the implicit super() of the parent exception.
        notFoundExceptionClass.constructor(JMod.PUBLIC);
        JMethod constructor = notFoundExceptionClass.constructor(JMod.PUBLIC);
        constructor.param(codeModel.ref(String.class), "message");
        // A raw super(...) call built from invoke("super"); CodeModel puts it first in the
        // constructor body as Java requires.
        constructor.body().add(JExpr.invoke("super").arg(JExpr.ref("message")));

        constructor = notFoundExceptionClass.constructor(JMod.PUBLIC);
        constructor.param(codeModel.ref(String.class), "message");
        constructor.param(codeModel.ref(Throwable.class), "cause");
        constructor.body().add(JExpr.invoke("super").arg(JExpr.ref("message")).arg(JExpr.ref("cause")));

        constructor = notFoundExceptionClass.constructor(JMod.PUBLIC);
        constructor.param(codeModel.ref(Throwable.class), "cause");
        constructor.body().add(JExpr.invoke("super").arg(JExpr.ref("cause")));

        return notFoundExceptionClass;
    }

    /**
     * Defines <Model>Exception extending RuntimeException. It is unchecked, so generated methods
     * can throw it and its subclasses without a throws clause.
     */
    private JDefinedClass generateExceptionClass(JCodeModel codeModel, SourceGeneratorExtension sourceGeneratorExtension, String modelName) throws JClassAlreadyExistsException {
        JDefinedClass exceptionClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".exception." + modelName + "Exception", ClassType.CLASS);
        exceptionClass._extends(codeModel.ref(RuntimeException.class));

        exceptionClass.constructor(JMod.PUBLIC);
        JMethod constructor = exceptionClass.constructor(JMod.PUBLIC);
        constructor.param(codeModel.ref(String.class), "message");
        constructor.body().add(JExpr.invoke("super").arg(JExpr.ref("message")));

        constructor = exceptionClass.constructor(JMod.PUBLIC);
        constructor.param(codeModel.ref(String.class), "message");
        constructor.param(codeModel.ref(Throwable.class), "cause");
        constructor.body().add(JExpr.invoke("super").arg(JExpr.ref("message")).arg(JExpr.ref("cause")));

        constructor = exceptionClass.constructor(JMod.PUBLIC);
        constructor.param(codeModel.ref(Throwable.class), "cause");
        constructor.body().add(JExpr.invoke("super").arg(JExpr.ref("cause")));

        return exceptionClass;
    }

    /**
     * Declares the <Model>RestSupport interface that the controller calls. List returns a page of
     * list views, get and create return a detail view, update and delete return nothing, and ids
     * are Strings.
     */
    private JDefinedClass generateRestSupportDefineClass(JCodeModel codeModel,
                                                         SourceGeneratorExtension sourceGeneratorExtension,
                                                         String modelName,
                                                         JClass modelClass,
                                                         JDefinedClass searchParamClass,
                                                         JDefinedClass saveParamClass,
                                                         JDefinedClass listViewClass,
                                                         JDefinedClass detailViewClass) throws JClassAlreadyExistsException, ClassNotFoundException {
        JDefinedClass supportDefinedClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".rest.support." + modelName + "RestSupport", ClassType.INTERFACE);
        // The list method name is pluralised by appending "s", e.g. Order gives listOrders. The
        // controller and the implementation build the same name, so all three must stay in step.
        JMethod jMethod = supportDefinedClass.method(JMod.PUBLIC, codeModel.ref(Page.class).narrow(listViewClass), "list" + modelName + "s");
        jMethod.param(searchParamClass, "searchRequest");

        jMethod = supportDefinedClass.method(JMod.PUBLIC, detailViewClass, "get" + modelName);
        jMethod.param(codeModel.parseType("String"), "id");

        jMethod = supportDefinedClass.method(JMod.PUBLIC, detailViewClass, "create" + modelName);
        jMethod.param(saveParamClass, "saveRequest");

        jMethod = supportDefinedClass.method(JMod.PUBLIC, Void.TYPE, "update" + modelName);
        jMethod.param(codeModel.parseType("String"), "id");
        jMethod.param(saveParamClass, "saveRequest");

        jMethod = supportDefinedClass.method(JMod.PUBLIC, Void.TYPE, "delete" + modelName);
        jMethod.param(codeModel.parseType("String"), "id");

        return supportDefinedClass;
    }

    private void generateRestSupportImplClass(JCodeModel codeModel,
                                              SourceGeneratorExtension sourceGeneratorExtension,
                                              JDefinedClass supportDefinedClass,
                                              String modelName,
                                              String varName,
                                              JClass modelClass,
                                              JDefinedClass serviceDefineClass,
                                              JDefinedClass searchParamClass,
                                              JDefinedClass saveParamClass,
                                              JDefinedClass listViewClass,
                                              JDefinedClass detailViewClass) throws JClassAlreadyExistsException, ClassNotFoundException {
        JDefinedClass supportImplClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".rest.support.impl." + modelName + "RestSupportImpl", ClassType.CLASS);
        supportImplClass._implements(supportDefinedClass);
        supportImplClass.annotate(Component.class);
        // The field name, e.g. orderService, is the uncapitalized model name plus "Service".
        // Autowiring resolves it by the service interface type.
        JFieldVar serviceField = supportImplClass.field(JMod.PRIVATE, serviceDefineClass, varName + "Service");
        serviceField.annotate(Autowired.class);

        JMethod jMethod = supportImplClass.method(JMod.PUBLIC, codeModel.ref(Page.class).narrow(listViewClass), "list" + modelName + "s");
        // The parameter is called searchParam here but searchRequest in the interface. Java
        // matches overrides by type, so the different names do not matter.
        jMethod.param(searchParamClass, "searchParam");

        JVar searchResultPage = jMethod.body().decl(
                codeModel.ref(Page.class).narrow(modelClass),
                varName + "Page",
                JExpr.invoke(serviceField, "list" + modelName + "s").arg(JExpr.ref("searchParam"))
        );
        // Builds a new page of list views over the same paging data. The content is mapped through
        // <Model>ListView::from, and the PageRequest is taken from the param's start and limit.
        // For example, start=2, limit=20 gives page index 2 of size 20, and a service total of 95
        // elements shows clients 5 pages.
        JVar resultVar = jMethod.body()
                .decl(
                        codeModel.ref(Page.class).narrow(listViewClass),
                        "result",
                        JExpr._new(codeModel.ref(PageImpl.class))
                                .arg(
                                        JExpr.invoke(searchResultPage, "getContent")
                                                .invoke("stream")
                                                .invoke("map").arg(JExpr.ref(modelName+ "ListView::from"))
                                                .invoke("collect").arg(codeModel.ref(Collectors.class).staticInvoke("toList"))
                                )
                                .arg(JExpr._new(codeModel.ref(PageRequest.class)).arg(JExpr.invoke(JExpr.ref("searchParam"), "getStart")).arg(JExpr.invoke(JExpr.ref("searchParam"), "getLimit")))
                                .arg(JExpr.invoke(searchResultPage, "getTotalElements"))

                );

        jMethod.body()._return(resultVar);


        jMethod = supportImplClass.method(JMod.PUBLIC, detailViewClass, "get" + modelName);
        jMethod.param(codeModel.parseType("String"), "id");
        // If the service returns null for an unknown id, the view's from method returns null too,
        // so the caller gets a null detail view instead of an exception.
        jMethod.body()._return(detailViewClass.staticInvoke("from").arg(serviceField.invoke("get" + modelName).arg(JExpr.ref("id"))));


        jMethod = supportImplClass.method(JMod.PUBLIC, detailViewClass, "create" + modelName);
        jMethod.param(saveParamClass, "saveRequest");
        // Passing the SaveParam to service.create compiles because the SaveParam class implements
        // the SaveRequest interface that create expects.
        jMethod.body().decl(modelClass, "result", serviceField.invoke("create").arg(JExpr.ref("saveRequest")));
        jMethod.body()._return(detailViewClass.staticInvoke("from").arg(JExpr.ref("result")));

        jMethod = supportImplClass.method(JMod.PUBLIC, Void.TYPE, "update" + modelName);
        jMethod.param(codeModel.parseType("String"), "id");
        jMethod.param(saveParamClass, "saveRequest");
        // The updated entity the service returns is dropped, matching the interface's void update.
        jMethod.body().add(serviceField.invoke("update").arg(JExpr.ref("id")).arg(JExpr.ref("saveRequest")));

        jMethod = supportImplClass.method(JMod.PUBLIC, Void.TYPE, "delete" + modelName);
        jMethod.param(codeModel.parseType("String"), "id");
        jMethod.body().add(serviceField.invoke("delete").arg(JExpr.ref("id")));

    }

    /**
     * Defines a POJO in the rest.support.param package that implements the SaveRequest interface.
     * It holds every field that passes the given source type. The suffix and source type are
     * parameters, and here they are only called with "SaveParam" and Save.
     */
    private JDefinedClass generateSaveParamClass(JCodeModel codeModel,
                                                 SourceGeneratorExtension sourceGeneratorExtension,
                                                 List<Field> fields,
                                                 Map<Field, FieldSource> fieldsWithAnnotations,
                                                 String modelName,
                                                 JDefinedClass modelSaveRequestClass,
                                                 String classNameSuffix, SourceType sourceType) throws JClassAlreadyExistsException {
        JDefinedClass saveParamClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".rest.support.param." + modelName + classNameSuffix, ClassType.CLASS);
        saveParamClass._implements(modelSaveRequestClass);
        // buildPojoClass writes setters with the same names and parameter types as
        // generateSaveRequestClass, e.g. setCustomerId(String) for a reference field. That is what
        // lets this class satisfy the interface.
        buildPojoClass(fields, fieldsWithAnnotations, (field, fieldSource) -> FieldSources.contains(fieldSource, sourceType), saveParamClass);
        return saveParamClass;
    }

    private JDefinedClass generateSearchParamClass(JCodeModel codeModel,
                                                   SourceGeneratorExtension sourceGeneratorExtension,
                                                   List<Field> fields,
                                                   Map<Field, FieldSource> fieldsWithAnnotations,
                                                   String modelName,
                                                   JDefinedClass modelSearchRequestClass) throws JClassAlreadyExistsException {
        // Like the save param, but it implements SearchRequest with getters for Search fields, and
        // adds start and limit paging properties.
        JDefinedClass searchParamClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".rest.support.param." + modelName + "SearchParam", ClassType.CLASS);
        searchParamClass._implements(modelSearchRequestClass);
        buildPojoClass(fields, fieldsWithAnnotations, (field, fieldSource) -> FieldSources.contains(fieldSource, SourceType.Search), searchParamClass);

        // 分页参数, 供rest support构建PageRequest
        for (String pageField : new String[]{"start", "limit"}) {
            // int properties default to 0 when a request leaves them unset. The rest support
            // passes them straight into the PageRequest as page index and size.
            JFieldVar jFieldVar = searchParamClass.field(JMod.PRIVATE, int.class, pageField);
            JMethod fieldGetter = searchParamClass.method(JMod.PUBLIC, int.class, "get" + StringUtils.capitalize(pageField));
            fieldGetter.body()._return(JExpr._this().ref(jFieldVar));

            JMethod fieldSetter = searchParamClass.method(JMod.PUBLIC, Void.TYPE, "set" + StringUtils.capitalize(pageField));
            fieldSetter.param(int.class, pageField);
            fieldSetter.body().assign(JExpr._this().ref(jFieldVar), JExpr.ref(pageField));
        }
        return searchParamClass;
    }

    /**
     * Defines the SaveRequest interface with one setter per Save field. A reference field takes a
     * String id under an Id-suffixed name, e.g. setCustomerId(String customerId), and a plain
     * field keeps its type, e.g. setAmount(BigDecimal amount).
     */
    private JDefinedClass generateSaveRequestClass(JCodeModel codeModel,
                                                   SourceGeneratorExtension sourceGeneratorExtension,
                                                   List<Field> fields,
                                                   Map<Field, FieldSource> fieldsWithAnnotations,
                                                   String modelName) throws JClassAlreadyExistsException {
        JDefinedClass modelSaveRequestClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".model.request." + modelName + "SaveRequest", ClassType.INTERFACE);

        fields.forEach(field -> {
            FieldSource fieldSource = fieldsWithAnnotations.get(field);
            // Whether a field belongs here is decided entirely by FieldSources.contains on its
            // annotation and the Save source type.
            if (FieldSources.contains(fieldSource, SourceType.Save)) {
                JMethod fieldSetter = modelSaveRequestClass.method(JMod.PUBLIC, Void.TYPE, "set" + StringUtils.capitalize(field.getName()) + (fieldSource.reference() ? "Id" : ""));
                fieldSetter.param(fieldSource.reference() ? String.class : field.getType(), field.getName() + (fieldSource.reference() ? "Id" : ""));
            }
        });
        return modelSaveRequestClass;
    }

    private JDefinedClass generateSearchRequestClass(JCodeModel codeModel,
                                                     SourceGeneratorExtension sourceGeneratorExtension,
                                                     List<Field> fields,
                                                     Map<Field, FieldSource> fieldsWithAnnotations,
                                                     String modelName) throws JClassAlreadyExistsException {
        // Defines the SearchRequest interface with one getter per Search field, using the same Id
        // naming and String type for reference fields as the save setters.
        JDefinedClass modelSearchRequestClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".model.request." + modelName + "SearchRequest", ClassType.INTERFACE);

        fields.forEach(field -> {
            FieldSource fieldSource = fieldsWithAnnotations.get(field);
            if (FieldSources.contains(fieldSource, SourceType.Search)) {
                modelSearchRequestClass.method(JMod.PUBLIC, fieldSource.reference() ? String.class : field.getType(), "get" + StringUtils.capitalize(field.getName()) + (fieldSource.reference() ? "Id" : ""));
            }
        });
        return modelSearchRequestClass;
    }

    private JDefinedClass generateListViewClass(JCodeModel codeModel,
                                                SourceGeneratorExtension sourceGeneratorExtension,
                                                List<Field> fields, Map<Field, FieldSource> fieldsWithAnnotations,
                                                String modelName,
                                                JClass modelClass) throws JClassAlreadyExistsException {
        // A class in the view subpackage holding the List-selected properties, plus a static from
        // factory that copies them from an entity.
        JDefinedClass listViewClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".rest.support.view." + modelName + "ListView", ClassType.CLASS);
        generateViewFromMethod(codeModel, modelClass, listViewClass);
        buildPojoClass(fields, fieldsWithAnnotations, (field, fieldSource) -> FieldSources.contains(fieldSource, SourceType.List), listViewClass);
        return listViewClass;
    }

    private JDefinedClass generateDetailViewClass(JCodeModel codeModel,
                                                  SourceGeneratorExtension sourceGeneratorExtension,
                                                  List<Field> fields,
                                                  Map<Field, FieldSource> fieldsWithAnnotations,
                                                  String modelName,
                                                  JClass modelClass) throws JClassAlreadyExistsException {
        // The same shape as the list view, but with the Detail-selected properties. This lets a
        // detail response carry more fields than a list row.
        JDefinedClass detailViewClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".rest.support.view." + modelName + "DetailView", ClassType.CLASS);
        generateViewFromMethod(codeModel, modelClass, detailViewClass);
        buildPojoClass(fields, fieldsWithAnnotations, (field, fieldSource) -> FieldSources.contains(fieldSource, SourceType.Detail), detailViewClass);
        return detailViewClass;
    }

    /**
     * Emits a static from(entity) factory on the view class. It returns null for a null input;
     * otherwise it creates a new view and copies properties across with BeanUtils.copyProperties.
     */
    private void generateViewFromMethod(JCodeModel codeModel, JClass modelClass, JDefinedClass viewClass) {
        JMethod staticFromMethod = viewClass.method(JMod.PUBLIC | JMod.STATIC, viewClass, "from");

        staticFromMethod.param(modelClass, "fromObj");
        staticFromMethod.body()._if(JExpr.ref("fromObj").eq(JExpr._null()))._then()
                ._return(JExpr._null());
        JVar resultVar = staticFromMethod.body().decl(viewClass, "result", JExpr._new(viewClass));
        // copyProperties copies only readable source properties whose names match writable target
        // properties with assignable types. So a view property such as customerId is filled only
        // if the entity also exposes a customerId property.
        staticFromMethod.body().add(codeModel.ref(BeanUtils.class).staticInvoke("copyProperties").arg(JExpr.ref("fromObj")).arg(resultVar));
        staticFromMethod.body()._return(resultVar);
    }

    private void generateControllerClass(JCodeModel codeModel, SourceGeneratorExtension sourceGeneratorExtension, String varName, String modelName,
                                         JDefinedClass supportDefinedClass,
                                         JDefinedClass listViewClass,
                                         JDefinedClass detailViewClass,
                                         JDefinedClass searchParamClass,
                                         JDefinedClass saveParamClass) throws JClassAlreadyExistsException {
        JDefinedClass controllerClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".rest.controller." + modelName + "RestController", ClassType.CLASS);
        controllerClass.annotate(RestController.class);
        controllerClass.annotate(RequestMapping.class).param("value", "/api");

        JFieldVar supportField = controllerClass.field(JMod.PRIVATE, supportDefinedClass, varName + "RestSupport");
        supportField.annotate(Autowired.class);

        JMethod listAllMethod = controllerClass.method(JMod.PUBLIC, codeModel.ref(Page.class).narrow(listViewClass), "listAll");
        // This parameter has no annotation, so Spring MVC binds query parameters onto the
        // SearchParam properties, including start and limit.
        listAllMethod.param(searchParamClass, "searchParam");
        // Paths pluralise by appending "s" to the uncapitalized name. For example, Order gives
        // GET/POST /api/orders and GET/PUT/DELETE /api/orders/{id}, and Category gives
        // /api/categorys.
        listAllMethod.annotate(GetMapping.class).param("value", "/" + varName + "s");
        listAllMethod.body()._return(supportField.invoke("list" + modelName + "s").arg(JExpr.ref("searchParam")));

        JMethod getDetailMethod = controllerClass.method(JMod.PUBLIC, detailViewClass, "getDetail");
        // The JVar returned by param is annotated in place, which yields @PathVariable("id") bound
        // to the {id} segment of the mapping.
        getDetailMethod.param(String.class, "id").annotate(PathVariable.class).param("value", "id");
        getDetailMethod.annotate(GetMapping.class).param("value", "/" + varName + "s/{id}");
        getDetailMethod.body()._return(supportField.invoke("get" + modelName).arg(JExpr.ref("id")));

        JMethod createMethod = controllerClass.method(JMod.PUBLIC, detailViewClass, "create");
        // @RequestBody makes Spring deserialize the request body into the SaveParam, whose setters
        // define which properties a client may send.
        createMethod.param(saveParamClass, "saveParam").annotate(RequestBody.class);
        createMethod.annotate(PostMapping.class).param("value", "/" + varName + "s");
        createMethod.body()._return(supportField.invoke("create" + modelName).arg(JExpr.ref("saveParam")));

        JMethod updateMethod = controllerClass.method(JMod.PUBLIC, Void.TYPE, "update");
        updateMethod.param(String.class, "id").annotate(PathVariable.class).param("value", "id");
        updateMethod.param(saveParamClass, "saveParam").annotate(RequestBody.class);
        updateMethod.annotate(PutMapping.class).param("value", "/" + varName + "s/{id}");
        updateMethod.body().add(supportField.invoke("update" + modelName).arg(JExpr.ref("id")).arg(JExpr.ref("saveParam")));

        JMethod deleteMethod = controllerClass.method(JMod.PUBLIC, Void.TYPE, "delete");
        deleteMethod.param(String.class, "id").annotate(PathVariable.class).param("value", "id");
        deleteMethod.annotate(DeleteMapping.class).param("value", "/" + varName + "s/{id}");
        deleteMethod.body().add(supportField.invoke("delete" + modelName).arg(JExpr.ref("id")));
    }

    /**
     * Declares the <Model>Service interface over entity objects and the request interfaces. Unlike
     * the support layer, create, update and delete are not suffixed with the model name.
     */
    private JDefinedClass generateServiceDefinitionClass(JCodeModel codeModel,
                                                         SourceGeneratorExtension sourceGeneratorExtension,
                                                         String modelName,
                                                         JClass modelClass,
                                                         JDefinedClass modelSearchRequestClass,
                                                         JDefinedClass modelSaveRequestClass) throws JClassAlreadyExistsException, ClassNotFoundException {
        JDefinedClass serviceDefineClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".service." + modelName + "Service", ClassType.INTERFACE);
        JMethod jMethod = serviceDefineClass.method(JMod.PUBLIC, codeModel.ref(Page.class).narrow(modelClass), "list" + modelName + "s");
        jMethod.param(modelSearchRequestClass, "searchRequest");

        jMethod = serviceDefineClass.method(JMod.PUBLIC, modelClass, "get" + modelName);
        jMethod.param(codeModel.parseType("String"), "id");

        jMethod = serviceDefineClass.method(JMod.PUBLIC, modelClass, "create");
        jMethod.param(modelSaveRequestClass, "saveRequest");

        jMethod = serviceDefineClass.method(JMod.PUBLIC, modelClass, "update");
        jMethod.param(codeModel.parseType("String"), "id");
        jMethod.param(modelSaveRequestClass, "saveRequest");

        jMethod = serviceDefineClass.method(JMod.PUBLIC, Void.TYPE, "delete");
        jMethod.param(codeModel.parseType("String"), "id");
        return serviceDefineClass;
    }

    private void generateServiceImplClass(JCodeModel codeModel,
                                          SourceGeneratorExtension sourceGeneratorExtension,
                                          JDefinedClass serviceDefineClass,
                                          String varName, String modelName,
                                          JClass modelClass,
                                          JDefinedClass notFoundExceptionClass,
                                          JDefinedClass repositoryDefineClass,
                                          JDefinedClass modelSearchRequestClass,
                                          JDefinedClass modelSaveRequestClass) throws JClassAlreadyExistsException, ClassNotFoundException {
        JDefinedClass serviceImplClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".service.impl." + modelName + "ServiceImpl", ClassType.CLASS);
        serviceImplClass._implements(serviceDefineClass);
        serviceImplClass.annotate(Service.class);
        JFieldVar repoField = serviceImplClass.field(JMod.PRIVATE, repositoryDefineClass, varName + "Repository");
        repoField.annotate(Autowired.class);

        JMethod jMethod = serviceImplClass.method(JMod.PUBLIC, codeModel.ref(Page.class).narrow(modelClass), "list" + modelName + "s");
        jMethod.param(modelSearchRequestClass, "searchRequest");
        jMethod.body()._return(repoField.invoke("search").arg(JExpr.ref("searchRequest")));

        jMethod = serviceImplClass.method(JMod.PUBLIC, modelClass, "get" + modelName);
        jMethod.param(codeModel.parseType("String"), "id");
        // The repository's findOne result is returned unchanged, so any null for a missing id
        // passes up to the support layer.
        JVar getResultVar = jMethod.body().decl(modelClass, "result", repoField.invoke("findOne").arg(JExpr.ref("id")));
        jMethod.body()._return(getResultVar);

        jMethod = serviceImplClass.method(JMod.PUBLIC, modelClass, "create");
        jMethod.param(modelSaveRequestClass, "saveRequest");

        // A new entity is filled from the request and then saved. Its id is whatever
        // copyProperties set, so an id is copied only if the request exposes one.
        JVar modelToSaveVar = jMethod.body().decl(modelClass, "result", JExpr._new(modelClass));
        // copyProperties reads getters from the argument's runtime class, the SaveParam, even
        // though the SaveRequest interface declares only setters. Properties such as customerId
        // reach the entity only if it has a writable property of that name.
        jMethod.body().add(codeModel.ref(BeanUtils.class).staticInvoke("copyProperties").arg(JExpr.ref("saveRequest")).arg(modelToSaveVar));
        jMethod.body()._return(repoField.invoke("save").arg(modelToSaveVar));


        jMethod = serviceImplClass.method(JMod.PUBLIC, modelClass, "update");
        jMethod.param(codeModel.parseType("String"), "id");
        jMethod.param(modelSaveRequestClass, "saveRequest");
        JVar getForUpdateVar = jMethod.body().decl(modelClass, "result", repoField.invoke("findOne").arg(JExpr.ref("id")));
        // An unknown id throws the no-argument NotFoundException. Because it is unchecked, the
        // generated method needs no throws clause.
        jMethod.body()._if(getForUpdateVar.eq(JExpr._null()))._then()
                ._throw(JExpr._new(notFoundExceptionClass));
        // Copying onto the loaded entity overwrites only the properties the request exposes, so
        // the entity's other properties keep their stored values.
        jMethod.body().add(codeModel.ref(BeanUtils.class).staticInvoke("copyProperties").arg(JExpr.ref("saveRequest")).arg(getForUpdateVar));
        jMethod.body()._return(repoField.invoke("save").arg(modelToSaveVar));

        jMethod = serviceImplClass.method(JMod.PUBLIC, Void.TYPE, "delete");
        jMethod.param(codeModel.parseType("String"), "id");
        // Delete is by id and returns nothing.
        jMethod.body().add(repoField.invoke("delete").arg(JExpr.ref("id")));

    }

    private JDefinedClass generateRepositoryClass(JCodeModel codeModel,
                                                  SourceGeneratorExtension sourceGeneratorExtension,
                                                  String modelName,
                                                  JClass modelClass,
                                                  JClass searchRequestClass) throws JClassAlreadyExistsException {
        // 接口部分
        JDefinedClass customRepositoryDefineClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".repository.custom." + modelName + "RepositoryCustom", ClassType.INTERFACE);
        customRepositoryDefineClass.method(JMod.PUBLIC,
                codeModel.ref(Page.class).narrow(modelClass),
                "search")
                .param(searchRequestClass, "searchRequest");

        // 自定义repository实现部分
        JDefinedClass customRepositoryImplClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".repository.custom.impl." + modelName + "RepositoryImpl", ClassType.CLASS);
        customRepositoryImplClass._implements(customRepositoryDefineClass);
        customRepositoryImplClass.annotate(Repository.class);
        JFieldVar mongoTemplateFieldVar = customRepositoryImplClass.field(JMod.PRIVATE, MongoTemplate.class, "mongoTemplate");
        mongoTemplateFieldVar.annotate(Autowired.class);

        JMethod searchMethod = customRepositoryImplClass.method(JMod.PUBLIC,
                codeModel.ref(Page.class).narrow(modelClass),
                "search");
        searchMethod.param(searchRequestClass, "searchRequest");
        searchMethod.body()._return(JExpr._null());

        JDefinedClass repositoryDefineClass = codeModel._class(sourceGeneratorExtension.getOutputPackage() + ".repository." + modelName + "Repository", ClassType.INTERFACE);
        repositoryDefineClass._extends(customRepositoryDefineClass);
        // String is the id type, matching the String id parameters used throughout the service,
        // support and controller.
        repositoryDefineClass._extends(codeModel.ref(PagingAndSortingRepository.class).narrow(modelClass, codeModel.ref(String.class)));
        return repositoryDefineClass;
    }

    /**
     * Adds a private field with a getter and setter to the target class for each field that passes
     * the predicate, in list order. Plain fields keep their name and type. Reference fields become
     * a String <name>Id, plus one property per moreFields entry.
     */
    private void buildPojoClass(List<Field> fields,
                                Map<Field, FieldSource> fieldsWithAnnotations,
                                BiPredicate<Field, FieldSource> predicate,
                                JDefinedClass targetClass) {
        fields.stream().forEach(field -> {
            FieldSource fieldSource = fieldsWithAnnotations.get(field);
            // Every listed field has an annotation because of the collection filter, so
            // fieldSource is non-null here. The predicate alone decides membership.
            if (!predicate.test(field, fieldSource)) {
                return;
            }

            // For example, a reference field customer with a moreFields entry of name "name" and
            // type String gives customerId and customerName, each with its own getter and setter.
            if (fieldSource.reference()) {
                // referenced field, associated by id
                // <field>Id: String, set<Field>Id(String id), get<Field>Id(): String

                JFieldVar jFieldVar = targetClass.field(JMod.PRIVATE, String.class, field.getName() + "Id");
                JMethod fieldGetter = targetClass.method(JMod.PUBLIC, String.class,
                        "get" + StringUtils.capitalize(field.getName()) + "Id");
                fieldGetter.body()._return(JExpr._this().ref(jFieldVar));

                JMethod fieldSetter = targetClass.method(JMod.PUBLIC, Void.TYPE,
                        "set" + StringUtils.capitalize(field.getName()) + "Id");
                fieldSetter.param(String.class, field.getName() + "Id");
                fieldSetter.body().assign(JExpr._this().ref(jFieldVar), JExpr.ref(field.getName() + "Id"));

                // handle more fields
                if (fieldSource.moreFields() != null && fieldSource.moreFields().length > 0) {
                    for (FieldDesc fieldDesc : fieldSource.moreFields()) {
                        // Each extra property is named by the field name plus the capitalized
                        // descriptor name, and typed by the descriptor's type, not by anything on
                        // the entity.
                        jFieldVar = targetClass.field(JMod.PRIVATE, fieldDesc.type(), field.getName() + StringUtils.capitalize(fieldDesc.name()));
                        fieldGetter = targetClass.method(JMod.PUBLIC, fieldDesc.type(),
                                "get" + StringUtils.capitalize(field.getName()) + StringUtils.capitalize(fieldDesc.name()));
                        fieldGetter.body()._return(JExpr._this().ref(jFieldVar));

                        fieldSetter = targetClass.method(JMod.PUBLIC, Void.TYPE,
                                "set" + StringUtils.capitalize(field.getName()) + StringUtils.capitalize(fieldDesc.name()));
                        fieldSetter.param(fieldDesc.type(), field.getName() + StringUtils.capitalize(fieldDesc.name()));
                        fieldSetter.body().assign(JExpr._this().ref(jFieldVar),
                                JExpr.ref(field.getName() + StringUtils.capitalize(fieldDesc.name())));
                    }
                }

            } else {
                // just copy the fields as-is
                JFieldVar jFieldVar = targetClass.field(JMod.PRIVATE, field.getType(), field.getName());

                JMethod fieldGetter = targetClass.method(JMod.PUBLIC, field.getType(),
                        "get" + StringUtils.capitalize(field.getName()));
                fieldGetter.body()._return(JExpr._this().ref(jFieldVar));

                JMethod fieldSetter = targetClass.method(JMod.PUBLIC, Void.TYPE, "set" + StringUtils.capitalize(field.getName()));
                fieldSetter.param(field.getType(), field.getName());
                // The parameter shares the field's name, so the assignment target is qualified
                // with this to reach the field and not the parameter.
                fieldSetter.body().assign(JExpr._this().ref(field.getName()), JExpr.ref(field.getName()));
            }
        });
    }
}
