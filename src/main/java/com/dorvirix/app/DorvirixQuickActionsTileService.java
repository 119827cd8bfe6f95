/*
 * Builds the layout of a Wear tile that offers three shortcut buttons, plus helpers that fetch
 * JSON from a remote API and pick the next unbought shopping item from a JSON list. buildLayout is
 * the rendering entry point: it stacks a header row, a button grid made by buildTile, a section
 * label and padding sized from the screen, then wraps all of it in a box whose tap opens the
 * "home" route. buildTile and that whole-tile tap both take their click action from
 * buildClickable, which launches WearMainActivity with the route in the "wear_destination" extra.
 * Element protos are paired with Fingerprint objects that record numbers derived from the same
 * inputs, and the final LayoutProto carries that fingerprint tree next to the element tree.
 */
package com.dorvirix.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.VarHandle;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlignmentKind;
import unnamed.AppIdentityBuilder;
import unnamed.AxisAlignment;
import unnamed.AxisSpec;
import unnamed.BackgroundProto;
import unnamed.BaseTileService;
import unnamed.BoxProto;
import unnamed.BoxProtoBuilder;
import unnamed.ButtonBuilder;
import unnamed.ButtonDefaults;
import unnamed.ButtonRow;
import unnamed.ButtonSizes;
import unnamed.ByteArrays;
import unnamed.ByteRef;
import unnamed.ByteStrings;
import unnamed.BytesProto;
import unnamed.ChildNode;
import unnamed.ChildrenBuilder;
import unnamed.ClickHolder;
import unnamed.ClickableBuilder;
import unnamed.ColorProto;
import unnamed.ColorRef;
import unnamed.ColumnHolder;
import unnamed.ColumnLayout;
import unnamed.ColumnProto;
import unnamed.ColumnProtoBuilder;
import unnamed.ComponentProto;
import unnamed.ContainerProto;
import unnamed.ContentScaleModeProto;
import unnamed.CornerProto;
import unnamed.DeviceParameters;
import unnamed.DimensionFactory;
import unnamed.DimensionProto;
import unnamed.DispatchQueue;
import unnamed.EdgePaddings;
import unnamed.ElementLayout;
import unnamed.ElementWrapper;
import unnamed.Errors;
import unnamed.ExtraProto;
import unnamed.Fingerprint;
import unnamed.FingerprintProto;
import unnamed.FingerprintProtos;
import unnamed.FixedInt32Proto;
import unnamed.ImageProto;
import unnamed.InsetsProto;
import unnamed.Int32Proto;
import unnamed.Int32Value;
import unnamed.LabelText;
import unnamed.LayoutHelper;
import unnamed.LayoutProto;
import unnamed.MessageBuilder;
import unnamed.ModifiersWrapper;
import unnamed.NavigateArg;
import unnamed.NavigationAction;
import unnamed.Orientation;
import unnamed.PaddingProto;
import unnamed.PaddingProtoBuilder;
import unnamed.RowProto;
import unnamed.SizeProto;
import unnamed.StringExtraProto;
import unnamed.StringHelper;
import unnamed.StringValue;
import unnamed.StringValues;
import unnamed.TaggedLayout;
import unnamed.TileDefinition;
import unnamed.TileEntry;
import unnamed.TileInfo;
import unnamed.TreeFingerprintProto;
import unnamed.ValueHolder;

/**
 * Tile de atalhos rápidos (novo gasto, compras e resumo) que abrem destinos no app do Wear.
 */
public final class DorvirixQuickActionsTileService extends BaseTileService {

    /**
     * fetchJson joins this base and the caller's path by plain concatenation, so the path needs
     * its own leading slash: "/summary" gives ".../api/summary", while "summary" would give
     * ".../apisummary".
     */
    private static final String API_BASE = "https://tiles-api.example/api";
    /**
     * Connect and read limits are applied separately, so one request can wait up to about five
     * seconds to connect and then up to five more seconds for each blocking read; a timeout
     * surfaces as an IOException from fetchJson.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;
    /**
     * The pool is static, so every instance of this service shares the same two worker threads;
     * with a fixed pool, work submitted while both threads are busy waits in the executor's queue
     * rather than starting a third thread.
     */
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Starts each instance with empty request maps and no pending callback, so the inherited
     * fields hold a known state before the base class handles any tile or resource request.
     */
    public DorvirixQuickActionsTileService() {
        tileRequests = new HashMap<>();
        resourceRequests = new HashMap<>();
        pendingCallback = null;
    }

    /**
     * Wraps an ARGB int in a static ColorRef and pairs it with a new Fingerprint that records the
     * value under property 1, so two calls with the same int yield matching fingerprints; the
     * returned DispatchQueue carries the proto as payload and the fingerprint alongside it, which
     * is how the layout code below reads both.
     */
    public static DispatchQueue buildStaticInt(int argb) {
        MessageBuilder colorBuilder = ColorRef.newBuilder();
        Fingerprint fingerprint = new Fingerprint(-1955659823);
        colorBuilder.copyOnWrite();
        ((ColorRef) colorBuilder.instance).setArgb(argb);
        fingerprint.recordPropertyUpdate(1, argb);
        // Only the static argb was set just above, so this branch guards the rule that a color
        // holding only a dynamic value must also have a static fallback; in that case it reports
        // through Errors.illegalState and returns null instead of a color.
        if (((ColorRef) colorBuilder.instance).hasDynamicValue()
                && !((ColorRef) colorBuilder.instance).hasArgb()) {
            Errors.illegalState("Static value is missing.");
            return null;
        }
        // build() is called only after setArgb, so the built ColorRef holds exactly the caller's
        // argb; the other layout methods cast this payload back to ColorRef when they use it as a
        // tint.
        return new DispatchQueue((ColorRef) colorBuilder.build(), fingerprint, 3);
    }

    /**
     * Issues a blocking GET with JSON accept and bearer headers, reads the whole body as UTF-8 and
     * parses it; a non-2xx status goes to Errors.illegalState with "HTTP " and the code, an empty
     * 2xx body yields an empty JSONObject, and a malformed body throws JSONException. Because the
     * call blocks, it belongs on a background thread such as EXECUTOR.
     */
    public static JSONObject fetchJson(String path, String apiKey) throws IOException, JSONException {
        HttpURLConnection connection =
                (HttpURLConnection)
                        new URL(API_BASE.concat(path)).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer ".concat(apiKey));

        int statusCode;
        String bodyText;
        try {
            statusCode = connection.getResponseCode();
            // Success codes read the normal stream; any other code, including -1 when the reply is
            // not valid HTTP, reads the error stream, which may be null when there is no body,
            // hence the null check below.
            InputStream body =
                    statusCode >= 200 && statusCode < 300
                            ? connection.getInputStream()
                            : connection.getErrorStream();
            if (body == null) {
                bodyText = "";
            } else {
                StringBuilder builder = new StringBuilder();
                try (BufferedReader reader =
                        new BufferedReader(
                                new InputStreamReader(body, StandardCharsets.UTF_8))) {
                    String line;
                    // readLine strips line terminators and the loop appends lines with no
                    // separator, so a body of "{\"a\":\n1}" becomes "{\"a\":1}"; JSON parsing is
                    // unaffected, but any newlines inside string values are lost.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
                bodyText = builder.toString();
            }
        } finally {
            // Runs even when reading throws, so the connection is released on every path;
            // statusCode and bodyText are only used after this block, once both have been
            // assigned.
            connection.disconnect();
        }
        // The status is checked after the body has been read and the connection closed, so an
        // error reply is fully consumed before the failure is reported.
        if (statusCode < 200 || statusCode >= 300) {
            Errors.illegalState(StringHelper.join(statusCode, "HTTP "));
            return null;
        }
        // A 2xx reply with no content, such as a 204, reaches here with bodyText "" and returns an
        // empty object instead of letting the JSON parser fail on empty input.
        if (bodyText.isEmpty()) {
            return new JSONObject();
        }
        return new JSONObject(bodyText);
    }

    /**
     * Builds a fixed Int32Proto holding the value and returns it in an Int32Value with no
     * fingerprint attached, so callers that expect a fingerprint must not rely on one from this
     * helper.
     */
    public static Int32Value buildInt32Value(int value) {
        MessageBuilder fixedBuilder = FixedInt32Proto.newBuilder();
        fixedBuilder.copyOnWrite();
        ((FixedInt32Proto) fixedBuilder.instance).setValue(value);
        FixedInt32Proto fixed = (FixedInt32Proto) fixedBuilder.build();
        MessageBuilder propBuilder = Int32Proto.newBuilder();
        propBuilder.copyOnWrite();
        ((Int32Proto) propBuilder.instance).setFixed(fixed);
        Int32Proto prop = (Int32Proto) propBuilder.build();
        Int32Value result = new Int32Value();
        result.fingerprint = null;
        result.proto = prop;
        // The fence keeps the stores to fingerprint and proto from being reordered after the store
        // that publishes the result reference, so another thread that sees the object also sees
        // both fields set.
        VarHandle.storeStoreFence();
        return result;
    }

    /** Primeiro item ainda não comprado de uma lista que não esteja concluída nem arquivada. */
    public static String nextPendingItem(JSONArray lists) {
        // Scans lists in array order and their items in array order and returns on the first
        // match. Example:
        // [{status:"concluida",items:[{name:"A",purchased:0}]},{status:"aberta",items:[{name:"Leite",purchased:1},{name:"Pão",purchased:0}]}]
        // skips the first list for its status, skips Leite as purchased and returns "Próximo:
        // Pão". Non-object entries and lists without an items array are skipped.
        if (lists != null) {
            for (int i = 0; i < lists.length(); i++) {
                JSONObject list = lists.optJSONObject(i);
                if (list != null) {
                    String status = list.optString("status");
                    // optString gives "" for a missing status, so a list with no status field
                    // counts as open; only the exact strings "concluida" and "arquivada" exclude a
                    // list.
                    if (!"concluida".equals(status) && !"arquivada".equals(status)) {
                        JSONArray items = list.optJSONArray("items");
                        if (items != null) {
                            for (int j = 0; j < items.length(); j++) {
                                JSONObject item = items.optJSONObject(j);
                                // optInt falls back to 0 when purchased is missing or not numeric,
                                // so such items count as pending; only a value of 1 marks an item
                                // as bought, and an item with no name is reported as "Item".
                                if (item != null && item.optInt("purchased", 0) != 1) {
                                    return "Pr\u00f3ximo: " + item.optString("name", "Item");
                                }
                            }
                        }
                    }
                }
            }
        }
        // Returned for a null array, an empty array, or when every list is closed or every open
        // item is bought, so callers get "" rather than null when nothing is pending.
        return "";
    }

    /**
     * Builds one circular icon button as a box of DEFAULT_SIZE with a tinted icon at half that
     * size, a background of backgroundColor with a corner radius of half the size, a click action
     * for route, a style tag in the metadata and a button-role semantics label from title. The box
     * is wrapped twice in TileDefinition, the inner one tagged 0 and the outer one tagged 1;
     * buildLayout casts the result to ButtonRow for its grid.
     */
    public final TileDefinition buildTile(
            String title, String route, String iconName, int backgroundColor, int iconColor) {
        // The clickable id is "quick-actions-" plus the route, so "expense" gives
        // "quick-actions-expense"; distinct routes therefore yield distinct ids, while a repeated
        // route yields a repeated id.
        DispatchQueue clickable = buildClickable("quick-actions-".concat(route), route);
        DispatchQueue defaultSize = ButtonDefaults.DEFAULT_SIZE;
        ValueHolder defaultBackground = ButtonDefaults.DEFAULT_BACKGROUND;

        // Only the last assignment to each field counts: size ends as DEFAULT_SIZE,
        // backgroundColor ends as the caller's color set a few lines below, and style ends as 0
        // after the icon is attached. The earlier values from the defaults are overwritten before
        // anything reads them.
        ButtonBuilder button = new ButtonBuilder();
        button.size = DimensionFactory.dp(0.0F);
        button.style = -1;
        button.backgroundColor = LayoutHelper.argb(-16777216);
        VarHandle.storeStoreFence();
        button.size = defaultSize;
        button.backgroundColor = (DispatchQueue) defaultBackground.value;
        button.size = defaultSize;
        // Both colors are turned into static color values here; background replaces the default
        // background on the button, and tint is used only as the icon's color filter.
        DispatchQueue background = LayoutHelper.argb(backgroundColor);
        DispatchQueue tint = LayoutHelper.argb(iconColor);
        button.backgroundColor = background;
        button.label = StringValues.staticValue(title.toString());

        // Ícone com metade do tamanho do botão
        DispatchQueue iconSize = DimensionFactory.dp(((DimensionProto) defaultSize.payload).getValue() / 2.0F);
        // The icon image is built on a new layout builder: resource id, equal width and height of
        // half the button size, then a content scale mode and a color filter set straight on the
        // image proto, each followed by a fingerprint update for the property it changed.
        DispatchQueue icon = new DispatchQueue(22);
        Fingerprint iconFingerprint = (Fingerprint) icon.fingerprint;
        MessageBuilder iconBuilder = (ColumnHolder) icon.payload;
        icon.setResourceId(iconName);
        icon.setImageWidth(iconSize);
        icon.setImageHeight(iconSize);
        MessageBuilder scaleBuilder = ContentScaleModeProto.newBuilder();
        AxisAlignment scaleMode = AxisAlignment.forNumber(3);
        scaleBuilder.copyOnWrite();
        ((ContentScaleModeProto) scaleBuilder.instance).setValue(scaleMode);
        ContentScaleModeProto scale = (ContentScaleModeProto) scaleBuilder.build();
        iconBuilder.copyOnWrite();
        ((ImageProto) iconBuilder.instance).setContentScaleMode(scale);
        // The scale mode is fixed, so a constant is recorded for property 4; if the mode chosen
        // above changes, this constant no longer matches the proto and the fingerprint will not
        // reflect the change.
        iconFingerprint.recordPropertyUpdate(4, -1604192765);
        MessageBuilder filterBuilder = ColorProto.newBuilder();
        ColorRef tintColor = (ColorRef) tint.payload;
        filterBuilder.copyOnWrite();
        ((ColorProto) filterBuilder.instance).setTint(tintColor);
        Fingerprint tintFingerprint = (Fingerprint) tint.fingerprint;
        int tintHash = tintFingerprint.aggregateValueAsInt();
        ColorProto filter = (ColorProto) filterBuilder.build();
        iconBuilder.copyOnWrite();
        ((ImageProto) iconBuilder.instance).setColorFilter(filter);
        // Property 6 mixes the tint's own fingerprint hash with a constant, so two buttons with
        // different iconColor values get different icon fingerprints. Java int arithmetic wraps on
        // overflow, so the product is well defined for any hash.
        iconFingerprint.recordPropertyUpdate(6, (tintHash - 856876884) * 31);
        ImageProto iconProto = (ImageProto) iconBuilder.build();
        // The finished icon proto and its fingerprint become the button content; style is then set
        // to 0, which is the index used further down to look up the metadata tag in STYLE_TAGS.
        button.content = new ClickHolder(iconProto, iconFingerprint, 0);
        button.style = 0;

        MessageBuilder modifiersBuilder = ContainerProto.newBuilder();
        ComponentProto clickableProto = (ComponentProto) clickable.payload;
        modifiersBuilder.copyOnWrite();
        ((ContainerProto) modifiersBuilder.instance).setClickable(clickableProto);
        Fingerprint clickableFingerprint = (Fingerprint) clickable.fingerprint;
        // Each child hash is offset and multiplied in a fixed pattern so that the combined value
        // at backgroundHash depends on the clickable, the color and the radius; changing the order
        // of the terms changes every fingerprint built here.
        int clickableHash = clickableFingerprint.aggregateValueAsInt() + 31;
        MessageBuilder backgroundBuilder = BackgroundProto.newBuilder();
        DispatchQueue buttonColor = button.backgroundColor;
        ColorRef buttonColorProto = (ColorRef) buttonColor.payload;
        backgroundBuilder.copyOnWrite();
        ((BackgroundProto) backgroundBuilder.instance).setColor(buttonColorProto);
        Fingerprint buttonColorFingerprint = (Fingerprint) buttonColor.fingerprint;
        int colorHash = buttonColorFingerprint.aggregateValueAsInt() + 31;
        MessageBuilder cornerBuilder = SizeProto.newBuilder();
        // Half the button size gives a circle: if the size were 52 dp, the radius would be 26 dp.
        // A dynamic dimension is refused here, since a corner radius takes only a static value,
        // and the method then returns null after reporting through Errors.illegalArgument.
        DispatchQueue radius = DimensionFactory.dp(((DimensionProto) button.size.payload).getValue() / 2.0F);
        if (radius.getDynamicValue() != null) {
            Errors.illegalArgument("Corner.Builder.setRadius doesn't support dynamic values.");
            return null;
        }
        DimensionProto radiusProto = (DimensionProto) radius.payload;
        cornerBuilder.copyOnWrite();
        ((SizeProto) cornerBuilder.instance).setRadius(radiusProto);
        Fingerprint radiusFingerprint = (Fingerprint) radius.fingerprint;
        int radiusHash = radiusFingerprint.aggregateValueAsInt();
        SizeProto corner = (SizeProto) cornerBuilder.build();
        backgroundBuilder.copyOnWrite();
        ((BackgroundProto) backgroundBuilder.instance).setCorner(corner);
        BackgroundProto backgroundProto = (BackgroundProto) backgroundBuilder.build();
        modifiersBuilder.copyOnWrite();
        ((ContainerProto) modifiersBuilder.instance).setBackground(backgroundProto);
        // This folds the clickable hash and the background hash, itself made from the color and
        // radius hashes, into one number; it feeds metadataHash and then the box's property 6, so
        // any new modifier field needs its own term here for the fingerprint to follow it.
        int backgroundHash = (clickableHash * 31 + 5) * 31
                + (399107459 + ((colorHash * 31 + 2) * 31 + (radiusHash + 669582005) * 31)) * 31;

        MessageBuilder metadataBuilder = BytesProto.newBuilder();
        // The tag comes from STYLE_TAGS at index button.style, which is 0 at this point; its UTF-8
        // bytes go into the modifiers' metadata, and Arrays.hashCode of the same bytes feeds the
        // fingerprint, so tag and hash always come from identical input.
        String tag = (String) ButtonBuilder.STYLE_TAGS.get(button.style);
        byte[] tagBytes = tag.getBytes(StandardCharsets.UTF_8);
        ByteRef tagValue = ByteStrings.copyFrom(tagBytes, 0, tagBytes.length);
        metadataBuilder.copyOnWrite();
        ((BytesProto) metadataBuilder.instance).setValue(tagValue);
        int tagHash = Arrays.hashCode(tagBytes);
        BytesProto metadata = (BytesProto) metadataBuilder.build();
        modifiersBuilder.copyOnWrite();
        ((ContainerProto) modifiersBuilder.instance).setMetadata(metadata);
        // Extends the running modifier hash with the metadata tag hash; the total then feeds
        // property 6 on the box fingerprint together with the semantics label hash.
        int metadataHash = (backgroundHash * 31 + 6) * 31 + (tagHash - 486762921) * 31;

        MessageBuilder semanticsBuilder = TileEntry.newBuilder();
        AlignmentKind role = AlignmentKind.forNumber(2);
        semanticsBuilder.copyOnWrite();
        ((TileEntry) semanticsBuilder.instance).setRole(role);
        StringValue label = button.label;
        int labelHash;
        // With a label, its text becomes both the description string and the content description
        // proto, and its fingerprint hash joins the total; with no label, the fixed value 64 is
        // used in its place.
        if (label != null) {
            LabelText labelProto = (LabelText) label.proto;
            String description = labelProto.getValue();
            semanticsBuilder.copyOnWrite();
            ((TileEntry) semanticsBuilder.instance).setDescriptionText(description);
            semanticsBuilder.copyOnWrite();
            ((TileEntry) semanticsBuilder.instance).setContentDescription(labelProto);
            Fingerprint labelFingerprint = (Fingerprint) label.fingerprint;
            labelHash = labelFingerprint.aggregateValueAsInt() + 61628;
        } else {
            labelHash = 64;
        }
        TileEntry semantics = (TileEntry) semanticsBuilder.build();
        modifiersBuilder.copyOnWrite();
        ((ContainerProto) modifiersBuilder.instance).setSemantics(semantics);

        // The outer box takes the button size for both height and width, so the button is square
        // before the corner radius rounds it; the modifiers built above are set on it and its
        // property 6 gets the combined hash.
        DispatchQueue box = new DispatchQueue(19);
        box.setBoxHeight(button.size);
        box.setBoxWidth(button.size);
        ContainerProto modifiers = (ContainerProto) modifiersBuilder.build();
        MessageBuilder boxBuilder = (BoxProtoBuilder) box.payload;
        boxBuilder.copyOnWrite();
        ((BoxProto) boxBuilder.instance).setModifiers(modifiers);
        ((Fingerprint) box.fingerprint).recordPropertyUpdate(
                6, (-1758570851 + ((metadataHash * 31 + 2) * 31 + (-534372527 + labelHash) * 31)) * 31);
        ClickHolder content = button.content;
        // Content is attached only when present, so a button with no icon still builds as an empty
        // box carrying the click, background and semantics modifiers.
        if (content != null) {
            box.addBoxContent(content);
        }
        ElementLayout layout = box.buildBox();
        // The box layout is wrapped first in a TileDefinition tagged 0, then that wrapper in one
        // tagged 1; the fences between order each content store before the next wrapper is created
        // and before the result is returned.
        TileDefinition definition0 = new TileDefinition(0);
        definition0.content = layout;
        VarHandle.storeStoreFence();
        TileDefinition definition1 = new TileDefinition(1);
        definition1.content = definition0;
        VarHandle.storeStoreFence();
        return definition1;
    }

    /**
     * Builds a clickable whose click launches WearMainActivity in this app's package, with the
     * route stored as a string extra under "wear_destination"; the returned DispatchQueue holds
     * the ComponentProto as payload and a fingerprint covering the id and the launch action.
     * Example: ("quick-actions-tile", "home") gives a clickable with that id that opens the
     * activity with "home" as its destination.
     */
    public final DispatchQueue buildClickable(String clickableId, String route) {
        MessageBuilder activityBuilder = AppIdentityBuilder.newBuilder();
        String packageName = getPackageName();
        activityBuilder.copyOnWrite();
        ((AppIdentityBuilder) activityBuilder.instance).setPackageName(packageName);
        // The activity hash starts from the package name hash with the field number mixed in, then
        // adds the class name the same way; the two hashes are taken from the very strings set on
        // the builder.
        int packageHash = (0 * 31 + 1) * 31 + packageName.hashCode();
        String className = WearMainActivity.class.getName();
        activityBuilder.copyOnWrite();
        ((AppIdentityBuilder) activityBuilder.instance).setClassName(className);
        int activityHash = (packageHash * 31 + 2) * 31 + className.hashCode();

        // Rota de destino passada como extra para a activity do Wear
        MessageBuilder stringExtraBuilder = StringExtraProto.newBuilder();
        // The route is stored unchanged and its hashCode is taken from the same string, so two
        // clickables that differ only in route get different property 2 values in their
        // fingerprints.
        stringExtraBuilder.copyOnWrite();
        ((StringExtraProto) stringExtraBuilder.instance).setValue(route);
        int routeHash = route.hashCode();
        StringExtraProto stringExtra = (StringExtraProto) stringExtraBuilder.build();
        MessageBuilder extraBuilder = ExtraProto.newBuilder();
        extraBuilder.copyOnWrite();
        ((ExtraProto) extraBuilder.instance).setStringValue(stringExtra);
        ExtraProto extra = (ExtraProto) extraBuilder.build();
        activityBuilder.copyOnWrite();
        ((AppIdentityBuilder) activityBuilder.instance).getMutableExtras().put("wear_destination", extra);
        // The extras map gets one entry keyed "wear_destination"; putting the same key again would
        // replace it, so each launch carries exactly one destination.
        AppIdentityBuilder activity = (AppIdentityBuilder) activityBuilder.build();

        MessageBuilder clickableBuilder = ComponentProto.newBuilder();
        // A fresh fingerprint per call means repeated calls with the same arguments build equal
        // but separate fingerprint objects, each recording the id under property 1.
        Fingerprint fingerprint = new Fingerprint(812136104);
        clickableBuilder.copyOnWrite();
        ((ComponentProto) clickableBuilder.instance).setId(clickableId);
        fingerprint.recordPropertyUpdate(1, clickableId.hashCode());
        MessageBuilder launchBuilder = NavigationAction.newBuilder();
        launchBuilder.copyOnWrite();
        ((NavigationAction) launchBuilder.instance).setActivity(activity);
        NavigationAction launch = (NavigationAction) launchBuilder.build();
        MessageBuilder actionBuilder = NavigateArg.newBuilder();
        actionBuilder.copyOnWrite();
        ((NavigateArg) actionBuilder.instance).setLaunchAction(launch);
        NavigateArg action = (NavigateArg) actionBuilder.build();
        clickableBuilder.copyOnWrite();
        ((ComponentProto) clickableBuilder.instance).setOnClick(action);
        // Property 2 summarises the whole on-click action: the activity hash from package and
        // class, the route hash and fixed constants for the wrapping messages, so editing any of
        // those proto fields without this expression leaves the fingerprint stale.
        fingerprint.recordPropertyUpdate(
                2,
                ((-1799520061 * 31 + ((activityHash * 31 - 1619788978) * 31 + (routeHash - 122881926) * 31)) * 31
                        + 0 + 2019380027)
                        * 31);
        ComponentProto clickableProto = (ComponentProto) clickableBuilder.build();
        // The clickable proto is built only after both the id and the on-click action are set;
        // callers read the payload as ComponentProto and the fingerprint as Fingerprint.
        return new DispatchQueue(clickableProto, fingerprint, 25);
    }

    /**
     * Lays out the whole tile for one device: a content column holding the header, a spacer and
     * the button grid, placed under a padded section label inside columns sized from the screen,
     * all inside a tagged root box and finally a full-size box that opens "home" on tap. It
     * returns the LayoutProto, with its fingerprint tree when one exists, inside an
     * ElementWrapper; any failed check returns null instead.
     */
    public final ElementWrapper buildLayout(TileInfo header, ValueHolder deviceHolder) {
        // The device parameters drive every size below: screen height for top, bottom and inner
        // height, screen width for the side paddings, and screen shape for the ratios and the
        // section gap.
        DeviceParameters device = (DeviceParameters) deviceHolder.value;
        DispatchQueue column = new DispatchQueue(20);
        DispatchQueue fill = DimensionFactory.FILL;
        column.setColumnWidth(fill);
        column.centerHorizontally();

        // Cabeçalho: ícone, espaço e título
        DispatchQueue headerRow = new DispatchQueue(23);
        DispatchQueue wrap = DimensionFactory.WRAP;
        // The header row wraps its height and sets a vertical alignment on the row proto directly,
        // which is why the fingerprint records a constant for property 2 by hand next to it.
        headerRow.setRowHeight(wrap);
        MessageBuilder alignmentBuilder = AxisSpec.newBuilder();
        Orientation alignment = Orientation.forNumber(2);
        alignmentBuilder.copyOnWrite();
        ((AxisSpec) alignmentBuilder.instance).setValue(alignment);
        AxisSpec alignmentProto = (AxisSpec) alignmentBuilder.build();
        MessageBuilder rowBuilder = (ChildrenBuilder) headerRow.payload;
        rowBuilder.copyOnWrite();
        ((RowProto) rowBuilder.instance).setVerticalAlignment(alignmentProto);
        Fingerprint rowFingerprint = (Fingerprint) headerRow.fingerprint;
        rowFingerprint.recordPropertyUpdate(2, -85642521);

        String iconId = header.iconId;
        MessageBuilder filterBuilder = ColorProto.newBuilder();
        // The header icon is tinted with a static color from buildStaticInt, made 18 by 18 dp, and
        // its filter hash is recorded under property 6 with the same formula buildTile uses for
        // its icons.
        DispatchQueue iconColor = buildStaticInt(-15157384);
        ColorRef iconColorProto = (ColorRef) iconColor.payload;
        filterBuilder.copyOnWrite();
        ((ColorProto) filterBuilder.instance).setTint(iconColorProto);
        Fingerprint iconColorFingerprint = (Fingerprint) iconColor.fingerprint;
        int iconColorHash = iconColorFingerprint.aggregateValueAsInt();
        ColorProto filter = (ColorProto) filterBuilder.build();
        DispatchQueue icon = new DispatchQueue(22);
        icon.setResourceId(iconId);
        icon.setImageHeight(DimensionFactory.dp(18.0F));
        icon.setImageWidth(DimensionFactory.dp(18.0F));
        MessageBuilder iconBuilder = (ColumnHolder) icon.payload;
        iconBuilder.copyOnWrite();
        ((ImageProto) iconBuilder.instance).setColorFilter(filter);
        Fingerprint iconFingerprint = (Fingerprint) icon.fingerprint;
        iconFingerprint.recordPropertyUpdate(6, (iconColorHash - 856876884) * 31);
        ImageProto iconProto = (ImageProto) iconBuilder.build();
        MessageBuilder iconElementBuilder = ChildNode.newBuilder();
        iconElementBuilder.copyOnWrite();
        ((ChildNode) iconElementBuilder.instance).setImage(iconProto);
        ChildNode iconElement = (ChildNode) iconElementBuilder.build();
        rowBuilder.copyOnWrite();
        ((RowProto) rowBuilder.instance).addContents(iconElement);
        // Each child is added in two places: its proto into the row's contents and its fingerprint
        // as a child node of the row fingerprint; both lists must receive children in the same
        // order so the two trees stay aligned.
        rowFingerprint.addChildNode(iconFingerprint);

        MessageBuilder gapBuilder = PaddingProto.newBuilder();
        // An 8 dp horizontal gap between icon and title; its width fingerprint is recorded under
        // property 1, while the vertical spacer below uses property 2 for its height.
        Fingerprint gapFingerprint = new Fingerprint(-156449821);
        DispatchQueue gapWidth = DimensionFactory.dp(8.0F);
        CornerProto gapWidthProto = gapWidth.toSpacerDimension();
        gapBuilder.copyOnWrite();
        ((PaddingProto) gapBuilder.instance).setWidth(gapWidthProto);
        Fingerprint gapWidthFingerprint = (Fingerprint) gapWidth.fingerprint;
        gapFingerprint.recordPropertyUpdate(1, gapWidthFingerprint.aggregateValueAsInt());
        PaddingProto gap = (PaddingProto) gapBuilder.build();
        MessageBuilder gapElementBuilder = ChildNode.newBuilder();
        gapElementBuilder.copyOnWrite();
        ((ChildNode) gapElementBuilder.instance).setSpacer(gap);
        ChildNode gapElement = (ChildNode) gapElementBuilder.build();
        rowBuilder.copyOnWrite();
        ((RowProto) rowBuilder.instance).addContents(gapElement);
        rowFingerprint.addChildNode(gapFingerprint);

        String title = header.title;
        // The title is a single line of text with typography 8 and alignment 2, added as the last
        // row child, after which the finished row becomes the first child of the content column.
        ClickableBuilder titleText = new ClickableBuilder(this, title);
        titleText.typography = 8;
        titleText.color = buildStaticInt(-592141);
        DispatchQueue titleElement = titleText.textElement;
        titleElement.setTextAlignment(2);
        titleElement.setMaxLines(1);
        headerRow.addRowContent(titleText.build());
        column.addColumnContent(headerRow.buildRow());

        // An 8 dp vertical spacer between the header row and the button grid, appended to the
        // column proto and its fingerprint the same way the row children were.
        MessageBuilder spacerBuilder = PaddingProto.newBuilder();
        Fingerprint spacerFingerprint = new Fingerprint(-156449821);
        DispatchQueue spacerHeight = DimensionFactory.dp(8.0F);
        CornerProto spacerHeightProto = spacerHeight.toSpacerDimension();
        spacerBuilder.copyOnWrite();
        ((PaddingProto) spacerBuilder.instance).setHeight(spacerHeightProto);
        Fingerprint spacerHeightFingerprint = (Fingerprint) spacerHeight.fingerprint;
        spacerFingerprint.recordPropertyUpdate(2, spacerHeightFingerprint.aggregateValueAsInt());
        PaddingProto spacer = (PaddingProto) spacerBuilder.build();
        MessageBuilder columnBuilder = (ColumnProtoBuilder) column.payload;
        MessageBuilder spacerElementBuilder = ChildNode.newBuilder();
        spacerElementBuilder.copyOnWrite();
        ((ChildNode) spacerElementBuilder.instance).setSpacer(spacer);
        ChildNode spacerElement = (ChildNode) spacerElementBuilder.build();
        columnBuilder.copyOnWrite();
        ((ColumnProto) columnBuilder.instance).addContents(spacerElement);
        Fingerprint columnFingerprint = (Fingerprint) column.fingerprint;
        columnFingerprint.addChildNode(spacerFingerprint);

        // The three buttons are fixed here, so the size is 3 and the switch below takes its
        // three-button case; the other cases matter only if this list is edited. Each entry is a
        // TileDefinition cast to ButtonRow by the layout helpers.
        List<Object> buttons = new ArrayList<>();
        buttons.add(buildTile("Novo gasto", "expense", "tile-expense", -53422, -592141));
        buttons.add(buildTile("Compras", "shopping", "tile-shopping", -15197671, -15157384));
        buttons.add(buildTile("Resumo", "summary", "tile-summary", -15197671, -15157384));
        int size = buttons.size();
        // The grid accepts between 1 and 7 buttons; outside that range the method reports through
        // Errors.illegalArgument and returns null instead of a layout.
        if (size > 7) {
            Errors.illegalArgument("Too many buttons are added. Maximum number is 7.");
            return null;
        }
        if (size == 0) {
            Errors.illegalArgument("No buttons are added. Minimum number is 1.");
            return null;
        }
        ButtonRow buttonLayout;
        // The count picks the arrangement: 1 extra-large button, 2 large ones side by side, 3 in
        // one row, 4 as two rows of two, 5 as two over three, 6 as three over three, 7 as two,
        // three, two. Rows are separated by rowSpacer, and pairs inside multi-row grids use
        // STANDARD size.
        switch (size) {
            case 1:
                buttonLayout = LayoutHelper.singleButton((ButtonRow) buttons.get(0), ButtonSizes.EXTRA_LARGE);
                break;
            case 2:
                buttonLayout = LayoutHelper.twoButtons(
                        (ButtonRow) buttons.get(0), (ButtonRow) buttons.get(1), ButtonSizes.LARGE);
                break;
            case 3:
                buttonLayout = LayoutHelper.threeButtons(
                        (ButtonRow) buttons.get(0), (ButtonRow) buttons.get(1), (ButtonRow) buttons.get(2));
                break;
            case 4:
                {
                    DispatchQueue rows = new DispatchQueue(20);
                    ButtonRow first = (ButtonRow) buttons.get(0);
                    ButtonRow second = (ButtonRow) buttons.get(1);
                    DispatchQueue standard = ButtonSizes.STANDARD;
                    rows.addColumnContent(LayoutHelper.twoButtons(first, second, standard));
                    rows.addColumnContent(LayoutHelper.rowSpacer());
                    rows.addColumnContent(LayoutHelper.twoButtons(
                            (ButtonRow) buttons.get(2), (ButtonRow) buttons.get(3), standard));
                    buttonLayout = rows.buildColumn();
                    break;
                }
            case 5:
                {
                    DispatchQueue rows = new DispatchQueue(20);
                    rows.addColumnContent(LayoutHelper.twoButtons(
                            (ButtonRow) buttons.get(0), (ButtonRow) buttons.get(1), ButtonSizes.STANDARD));
                    rows.addColumnContent(LayoutHelper.rowSpacer());
                    rows.addColumnContent(LayoutHelper.threeButtons(
                            (ButtonRow) buttons.get(2), (ButtonRow) buttons.get(3), (ButtonRow) buttons.get(4)));
                    buttonLayout = rows.buildColumn();
                    break;
                }
            case 6:
                {
                    DispatchQueue rows = new DispatchQueue(20);
                    rows.addColumnContent(LayoutHelper.threeButtons(
                            (ButtonRow) buttons.get(0), (ButtonRow) buttons.get(1), (ButtonRow) buttons.get(2)));
                    rows.addColumnContent(LayoutHelper.rowSpacer());
                    rows.addColumnContent(LayoutHelper.threeButtons(
                            (ButtonRow) buttons.get(3), (ButtonRow) buttons.get(4), (ButtonRow) buttons.get(5)));
                    buttonLayout = rows.buildColumn();
                    break;
                }
            case 7:
                {
                    DispatchQueue rows = new DispatchQueue(20);
                    ButtonRow first = (ButtonRow) buttons.get(0);
                    ButtonRow second = (ButtonRow) buttons.get(1);
                    DispatchQueue standard = ButtonSizes.STANDARD;
                    rows.addColumnContent(LayoutHelper.twoButtons(first, second, standard));
                    rows.addColumnContent(LayoutHelper.rowSpacer());
                    rows.addColumnContent(LayoutHelper.threeButtons(
                            (ButtonRow) buttons.get(2), (ButtonRow) buttons.get(3), (ButtonRow) buttons.get(4)));
                    rows.addColumnContent(LayoutHelper.rowSpacer());
                    rows.addColumnContent(LayoutHelper.twoButtons(
                            (ButtonRow) buttons.get(5), (ButtonRow) buttons.get(6), standard));
                    buttonLayout = rows.buildColumn();
                    break;
                }
            default:
                Errors.illegalState("Incorrect number of buttons when building MultiButtonLayout.");
                return null;
        }

        // Caixa com a grade de botões, marcada com "MBL"
        MessageBuilder multiButtonBuilder = BoxProto.newBuilder();
        // The grid is placed in its own box whose metadata holds the bytes of "MBL"; the tag hash
        // goes into property 6 and the grid fingerprint becomes this box's single child node.
        Fingerprint multiButtonFingerprint = new Fingerprint(-2113485818);
        MessageBuilder multiModifiersBuilder = ContainerProto.newBuilder();
        MessageBuilder multiMetadataBuilder = BytesProto.newBuilder();
        byte[] multiTag = "MBL".getBytes(StandardCharsets.UTF_8);
        ByteRef multiTagValue = ByteStrings.copyFrom(multiTag, 0, multiTag.length);
        multiMetadataBuilder.copyOnWrite();
        ((BytesProto) multiMetadataBuilder.instance).setValue(multiTagValue);
        int multiTagHash = Arrays.hashCode(multiTag);
        BytesProto multiMetadata = (BytesProto) multiMetadataBuilder.build();
        multiModifiersBuilder.copyOnWrite();
        ((ContainerProto) multiModifiersBuilder.instance).setMetadata(multiMetadata);
        ContainerProto multiModifiers = (ContainerProto) multiModifiersBuilder.build();
        multiButtonBuilder.copyOnWrite();
        ((BoxProto) multiButtonBuilder.instance).setModifiers(multiModifiers);
        multiButtonFingerprint.recordPropertyUpdate(6, ((multiTagHash - 486762921) * 31 - 1758570665) * 31);
        // requireNonNull below makes a grid without a fingerprint throw NullPointerException here,
        // instead of adding a null child to the box fingerprint.
        ChildNode buttonsElement = buttonLayout.toLayoutElementProto();
        multiButtonBuilder.copyOnWrite();
        ((BoxProto) multiButtonBuilder.instance).addContents(buttonsElement);
        Fingerprint buttonsFingerprint = buttonLayout.getFingerprint();
        Objects.requireNonNull(buttonsFingerprint);
        multiButtonFingerprint.addChildNode(buttonsFingerprint);
        BoxProto multiButtonBox = (BoxProto) multiButtonBuilder.build();
        MessageBuilder multiElementBuilder = ChildNode.newBuilder();
        multiElementBuilder.copyOnWrite();
        ((ChildNode) multiElementBuilder.instance).setBox(multiButtonBox);
        ChildNode multiElement = (ChildNode) multiElementBuilder.build();
        columnBuilder.copyOnWrite();
        ((ColumnProto) columnBuilder.instance).addContents(multiElement);
        columnFingerprint.addChildNode(multiButtonFingerprint);

        // The content column is finished now, holding header row, spacer and grid in that order;
        // it is placed later inside contentBox.
        ColumnLayout content = column.buildColumn();
        // The section label "Gastos / Compras" uses typography 10, a static color and alignment 1;
        // only its layout element is kept, to be placed in a padded box further down.
        ClickableBuilder sectionText = new ClickableBuilder(this, "Gastos / Compras");
        sectionText.typography = 10;
        sectionText.color = buildStaticInt(-15157384);
        sectionText.textElement.setTextAlignment(1);
        ClickHolder sectionLabel = (ClickHolder) sectionText.build().layoutElement;
        // 0x10 | 2 | 8 is 0x1A; this byte later overwrites index 3 of the root box tag.
        byte tagFlags = (byte) (0x10 | 2 | 8);

        // Margens proporcionais ao tamanho e formato (redondo ou não) da tela
        float topPadding = device.getScreenHeightDp()
                * (device.getScreenShape().getNumber() == 1 ? 0.16700001F : 0.133F);
        // Shape number 1 uses 16.7% of the height for top and bottom and 6.3% of the width for
        // each side, any other shape 13.3% and 2.8%. Example: a 192 by 192 dp shape-1 screen gives
        // about 32.06 dp top and bottom and about 12.1 dp per side.
        float bottomPadding = device.getScreenHeightDp()
                * (device.getScreenShape().getNumber() == 1 ? 0.16700001F : 0.133F);
        float sidePadding = device.getScreenWidthDp()
                * (device.getScreenShape().getNumber() == 1 ? 0.063F : 0.027999999F);
        // The inner column gets whatever height the top and bottom paddings leave; in the 192 dp
        // example that is 192 − 32.064 − 32.064 ≈ 127.87 dp.
        DispatchQueue innerHeight =
                DimensionFactory.dp(device.getScreenHeightDp() - 0.0F - bottomPadding - topPadding);
        // Nesting, from the outside in: outerColumn with the screen paddings holds innerColumn of
        // the computed height, which holds sectionColumn first and then centerBox; centerBox holds
        // contentColumn, which holds contentBox wrapping the content column built above.
        DispatchQueue outerColumn = new DispatchQueue(20);
        DispatchQueue innerColumn = new DispatchQueue(20);
        innerColumn.setColumnWidth(fill);
        innerColumn.setColumnHeight(innerHeight);
        innerColumn.centerHorizontally();
        DispatchQueue contentColumn = new DispatchQueue(20);
        contentColumn.setColumnWidth(fill);
        contentColumn.setColumnHeight(wrap);
        contentColumn.centerHorizontally();
        DispatchQueue sectionColumn = new DispatchQueue(20);
        sectionColumn.setColumnWidth(fill);
        sectionColumn.setColumnHeight(wrap);

        MessageBuilder sectionSpacerBuilder = PaddingProto.newBuilder();
        Fingerprint sectionSpacerFingerprint = new Fingerprint(-156449821);
        DispatchQueue sectionGap;
        // The gap above the section label follows the screen shape: EdgePaddings.ROUND for shape
        // number 1, EdgePaddings.RECT otherwise.
        if (device.getScreenShape().getNumber() == 1) {
            sectionGap = EdgePaddings.ROUND;
        } else {
            sectionGap = EdgePaddings.RECT;
        }
        CornerProto sectionGapProto = sectionGap.toSpacerDimension();
        sectionSpacerBuilder.copyOnWrite();
        ((PaddingProto) sectionSpacerBuilder.instance).setHeight(sectionGapProto);
        Fingerprint sectionGapFingerprint = (Fingerprint) sectionGap.fingerprint;
        sectionSpacerFingerprint.recordPropertyUpdate(2, sectionGapFingerprint.aggregateValueAsInt());
        PaddingProto sectionSpacer = (PaddingProto) sectionSpacerBuilder.build();
        MessageBuilder sectionColumnBuilder = (ColumnProtoBuilder) sectionColumn.payload;
        MessageBuilder sectionSpacerElementBuilder = ChildNode.newBuilder();
        sectionSpacerElementBuilder.copyOnWrite();
        ((ChildNode) sectionSpacerElementBuilder.instance).setSpacer(sectionSpacer);
        ChildNode sectionSpacerElement = (ChildNode) sectionSpacerElementBuilder.build();
        sectionColumnBuilder.copyOnWrite();
        ((ColumnProto) sectionColumnBuilder.instance).addContents(sectionSpacerElement);
        ((Fingerprint) sectionColumn.fingerprint).addChildNode(sectionSpacerFingerprint);

        // The label's side padding always uses the 6.3% width ratio, whatever the screen shape,
        // unlike the outer side padding, which drops to 2.8% on other shapes.
        float sectionSidePadding = device.getScreenWidthDp() * 0.063F;
        MessageBuilder sectionBoxBuilder = BoxProto.newBuilder();
        Fingerprint sectionBoxFingerprint = new Fingerprint(-2113485818);
        ChildNode sectionLabelElement = sectionLabel.toLayoutElementProto();
        sectionBoxBuilder.copyOnWrite();
        ((BoxProto) sectionBoxBuilder.instance).addContents(sectionLabelElement);
        Fingerprint sectionLabelFingerprint = sectionLabel.fingerprint;
        Objects.requireNonNull(sectionLabelFingerprint);
        sectionBoxFingerprint.addChildNode(sectionLabelFingerprint);
        MessageBuilder sectionModifiersBuilder = ContainerProto.newBuilder();
        // Start and end padding are set with RTL awareness enabled, so on right-to-left locales
        // the start side is the right edge.
        DispatchQueue sectionPadding = new DispatchQueue(26);
        sectionPadding.enableRtlAware();
        sectionPadding.setStartPadding(DimensionFactory.dp(sectionSidePadding));
        sectionPadding.setEndPadding(DimensionFactory.dp(sectionSidePadding));
        InsetsProto sectionPaddingProto = (InsetsProto) ((PaddingProtoBuilder) sectionPadding.payload).build();
        Fingerprint sectionPaddingFingerprint = (Fingerprint) sectionPadding.fingerprint;
        sectionModifiersBuilder.copyOnWrite();
        ((ContainerProto) sectionModifiersBuilder.instance).setPadding(sectionPaddingProto);
        int sectionPaddingHash = sectionPaddingFingerprint.aggregateValueAsInt();
        ContainerProto sectionModifiers = (ContainerProto) sectionModifiersBuilder.build();
        sectionBoxBuilder.copyOnWrite();
        ((BoxProto) sectionBoxBuilder.instance).setModifiers(sectionModifiers);
        sectionBoxFingerprint.recordPropertyUpdate(6, (sectionPaddingHash - 1758570758) * 31);
        BoxProto sectionBox = (BoxProto) sectionBoxBuilder.build();
        sectionColumn.addColumnContent(new ElementLayout(sectionBox, sectionBoxFingerprint));
        // The finished section column becomes the first child of innerColumn, so the label sits
        // above the buttons; the casts that read the structure back after the root is built rely
        // on this child order.
        innerColumn.addColumnContent(sectionColumn.buildColumn());

        // contentBox wraps its height and spans the width, while centerBox fills the remaining
        // inner height; both use alignment 2 to position their content.
        DispatchQueue contentBox = new DispatchQueue(19);
        contentBox.setBoxAlignment(2);
        contentBox.setBoxWidth(fill);
        contentBox.setBoxHeight(wrap);
        contentBox.addBoxContent(content);
        contentColumn.addColumnContent(contentBox.buildBox());
        DispatchQueue centerBox = new DispatchQueue(19);
        centerBox.setBoxAlignment(2);
        centerBox.setBoxWidth(fill);
        centerBox.setBoxHeight(fill);
        centerBox.addBoxContent(contentColumn.buildColumn());
        innerColumn.addColumnContent(centerBox.buildBox());

        MessageBuilder outerModifiersBuilder = ContainerProto.newBuilder();
        DispatchQueue outerPadding = new DispatchQueue(26);
        MessageBuilder outerPaddingBuilder = (PaddingProtoBuilder) outerPadding.payload;
        Fingerprint outerPaddingFingerprint = (Fingerprint) outerPadding.fingerprint;
        outerPadding.enableRtlAware();
        outerPadding.setStartPadding(DimensionFactory.dp(sidePadding));
        outerPadding.setEndPadding(DimensionFactory.dp(sidePadding));
        DispatchQueue top = DimensionFactory.dp(topPadding);
        // Top and bottom padding accept only static dimensions; on a dynamic one the method
        // reports through Errors.illegalArgument and returns null. Their fingerprints are recorded
        // under properties 3 and 4.
        if (top.getDynamicValue() != null) {
            Errors.illegalArgument("Padding.Builder.setTop doesn't support dynamic values.");
            return null;
        }
        DimensionProto topProto = (DimensionProto) top.payload;
        outerPaddingBuilder.copyOnWrite();
        ((InsetsProto) outerPaddingBuilder.instance).setTop(topProto);
        Fingerprint topFingerprint = (Fingerprint) top.fingerprint;
        outerPaddingFingerprint.recordPropertyUpdate(3, topFingerprint.aggregateValueAsInt());
        DispatchQueue bottom = DimensionFactory.dp(bottomPadding);
        if (bottom.getDynamicValue() != null) {
            Errors.illegalArgument("Padding.Builder.setBottom doesn't support dynamic values.");
            return null;
        }
        DimensionProto bottomProto = (DimensionProto) bottom.payload;
        outerPaddingBuilder.copyOnWrite();
        ((InsetsProto) outerPaddingBuilder.instance).setBottom(bottomProto);
        Fingerprint bottomFingerprint = (Fingerprint) bottom.fingerprint;
        outerPaddingFingerprint.recordPropertyUpdate(4, bottomFingerprint.aggregateValueAsInt());
        InsetsProto outerPaddingProto = (InsetsProto) outerPaddingBuilder.build();
        outerModifiersBuilder.copyOnWrite();
        ((ContainerProto) outerModifiersBuilder.instance).setPadding(outerPaddingProto);
        int outerPaddingHash = outerPaddingFingerprint.aggregateValueAsInt();
        ContainerProto outerModifiers = (ContainerProto) outerModifiersBuilder.build();
        MessageBuilder outerColumnBuilder = (ColumnProtoBuilder) outerColumn.payload;
        outerColumnBuilder.copyOnWrite();
        ((ColumnProto) outerColumnBuilder.instance).setModifiers(outerModifiers);
        ((Fingerprint) outerColumn.fingerprint).recordPropertyUpdate(5, (outerPaddingHash - 1758570758) * 31);
        // The outer column fills the screen, so the paddings set above, not the column size,
        // decide where the inner column ends up.
        outerColumn.setColumnWidth(fill);
        outerColumn.setColumnHeight(fill);
        outerColumn.centerHorizontally();
        outerColumn.addColumnContent(innerColumn.buildColumn());

        // Cloning means writing index 3 changes only this copy and leaves the shared TAG_BYTES
        // untouched; the array must have at least four bytes for that write.
        byte[] rootTag = (byte[]) TaggedLayout.TAG_BYTES.clone();
        rootTag[3] = tagFlags;
        DispatchQueue rootBox = new DispatchQueue(19);
        rootBox.setBoxWidth(fill);
        rootBox.setBoxHeight(fill);
        MessageBuilder rootModifiersBuilder = ContainerProto.newBuilder();
        MessageBuilder rootMetadataBuilder = BytesProto.newBuilder();
        ByteRef rootTagValue = ByteStrings.copyFrom(rootTag, 0, rootTag.length);
        rootMetadataBuilder.copyOnWrite();
        ((BytesProto) rootMetadataBuilder.instance).setValue(rootTagValue);
        int rootTagHash = Arrays.hashCode(rootTag);
        BytesProto rootMetadata = (BytesProto) rootMetadataBuilder.build();
        rootModifiersBuilder.copyOnWrite();
        ((ContainerProto) rootModifiersBuilder.instance).setMetadata(rootMetadata);
        ContainerProto rootModifiers = (ContainerProto) rootModifiersBuilder.build();
        MessageBuilder rootBoxBuilder = (BoxProtoBuilder) rootBox.payload;
        rootBoxBuilder.copyOnWrite();
        ((BoxProto) rootBoxBuilder.instance).setModifiers(rootModifiers);
        ((Fingerprint) rootBox.fingerprint).recordPropertyUpdate(6, ((rootTagHash - 486762921) * 31 - 1758570665) * 31);
        // The root box fills the screen, carries the tagged metadata and holds outerColumn as its
        // only child; that child position is what the read-back below depends on.
        rootBox.setBoxAlignment(3);
        rootBox.addBoxContent(outerColumn.buildColumn());
        ElementLayout rootLayout = rootBox.buildBox();
        TaggedLayout tagged = new TaggedLayout();
        tagged.element = rootLayout;

        // Confere a estrutura montada e a marcação dos metadados
        List<?> innerContents =
                ((ColumnLayout) ((ColumnLayout) rootLayout.getContents().get(0)).getContents().get(0)).getContents();
        ((ColumnLayout) innerContents.get(0)).getContents();
        ((ColumnLayout) ((ElementLayout) innerContents.get(1)).getContents().get(0)).getContents();
        // The casts just above walk root, outer column, inner column, section column and the
        // centre box's column, and throw ClassCastException if that nesting changes. Next the root
        // metadata is read back into a fresh byte array and byte 3 is taken from it, the flags
        // byte written from tagFlags.
        BoxProto rootBoxProto = rootLayout.box;
        ModifiersWrapper modifiersWrapper;
        if (rootBoxProto.hasModifiers()) {
            modifiersWrapper = ModifiersWrapper.fromProto(rootBoxProto.getModifiers());
        } else {
            modifiersWrapper = null;
        }
        ContainerProto wrappedModifiers = (ContainerProto) modifiersWrapper.proto;
        ElementWrapper metadataWrapper;
        if (wrappedModifiers.hasMetadata()) {
            BytesProto metadataProto = wrappedModifiers.getMetadata();
            metadataWrapper = new ElementWrapper(metadataProto, null, 10);
        } else {
            metadataWrapper = null;
        }
        ByteStrings metadataValue = ((BytesProto) metadataWrapper.value).getValue();
        int metadataSize = metadataValue.size();
        byte[] metadataBytes;
        if (metadataSize == 0) {
            metadataBytes = ByteArrays.EMPTY;
        } else {
            metadataBytes = new byte[metadataSize];
            metadataValue.copyTo(metadataSize, metadataBytes);
        }
        byte storedFlags = metadataBytes[3];
        // The fence orders the stores made so far, including the tagged layout's element field,
        // before the stores that follow.
        VarHandle.storeStoreFence();

        // Toque em qualquer ponto do tile abre a tela inicial do app
        DispatchQueue tileRoot = new DispatchQueue(19);
        // The full-size outer box carries the "home" clickable and the description "Abrir o
        // Dorvirix", so a tap outside the buttons still opens the app.
        tileRoot.setBoxWidth(fill);
        tileRoot.setBoxHeight(fill);
        MessageBuilder tileModifiersBuilder = ContainerProto.newBuilder();
        DispatchQueue homeClickable = buildClickable("quick-actions-tile", "home");
        ComponentProto homeClickableProto = (ComponentProto) homeClickable.payload;
        tileModifiersBuilder.copyOnWrite();
        ((ContainerProto) tileModifiersBuilder.instance).setClickable(homeClickableProto);
        Fingerprint homeFingerprint = (Fingerprint) homeClickable.fingerprint;
        // The home clickable's hash is mixed with constants for the semantics fields into property
        // 6 of this box; the description is a fixed string, so its contribution is a constant
        // here.
        int homeHash = (0 * 31 + 1) * 31 + homeFingerprint.aggregateValueAsInt();
        MessageBuilder semanticsBuilder = TileEntry.newBuilder();
        MessageBuilder descriptionBuilder = LabelText.newBuilder();
        descriptionBuilder.copyOnWrite();
        ((LabelText) descriptionBuilder.instance).setValue("Abrir o Dorvirix");
        // Only a static value is set on the label just above, so this branch reports through
        // Errors.illegalState and returns null only if the label reports a dynamic value with no
        // static one.
        if (((LabelText) descriptionBuilder.instance).hasDynamicValue()
                && !((LabelText) descriptionBuilder.instance).hasValue()) {
            Errors.illegalState("Static value is missing.");
            return null;
        }
        LabelText description = (LabelText) descriptionBuilder.build();
        String descriptionText = description.getValue();
        semanticsBuilder.copyOnWrite();
        ((TileEntry) semanticsBuilder.instance).setDescriptionText(descriptionText);
        semanticsBuilder.copyOnWrite();
        ((TileEntry) semanticsBuilder.instance).setContentDescription(description);
        TileEntry semantics = (TileEntry) semanticsBuilder.build();
        tileModifiersBuilder.copyOnWrite();
        ((ContainerProto) tileModifiersBuilder.instance).setSemantics(semantics);
        ContainerProto tileModifiers = (ContainerProto) tileModifiersBuilder.build();
        MessageBuilder tileRootBuilder = (BoxProtoBuilder) tileRoot.payload;
        tileRootBuilder.copyOnWrite();
        ((BoxProto) tileRootBuilder.instance).setModifiers(tileModifiers);
        ((Fingerprint) tileRoot.fingerprint)
                .recordPropertyUpdate(6,
                (-1165106749 * 31
                + ((homeHash * 31 + 2) * 31 + ((-1679805809 * 31 + ((0 * 31 + 4) * 31 - 2698897)) * 31 + 0)))
                * 31 + 0);
        // The tagged layout, wrapping the root box, becomes the single child of this clickable
        // box, which makes this box the root of the layout proto.
        tileRoot.addBoxContent(tagged);
        ElementLayout tileLayout = tileRoot.buildBox();

        MessageBuilder layoutBuilder = LayoutProto.newBuilder();
        // The element tree and, when the root layout has one, its fingerprint tree go into the
        // same LayoutProto; when it has none, the layout is built without a fingerprint.
        ChildNode rootElement = tileLayout.toLayoutElementProto();
        layoutBuilder.copyOnWrite();
        ((LayoutProto) layoutBuilder.instance).setRoot(rootElement);
        Fingerprint tileFingerprint = tileLayout.fingerprint;
        if (tileFingerprint != null) {
            MessageBuilder treeBuilder = TreeFingerprintProto.newBuilder();
            FingerprintProto rootFingerprint = FingerprintProtos.toProto(tileFingerprint);
            treeBuilder.copyOnWrite();
            ((TreeFingerprintProto) treeBuilder.instance).setRoot(rootFingerprint);
            layoutBuilder.copyOnWrite();
            ((LayoutProto) layoutBuilder.instance).setFingerprint((TreeFingerprintProto) treeBuilder.build());
        }
        LayoutProto layout = (LayoutProto) layoutBuilder.build();
        // The built layout is returned inside an ElementWrapper created with 4 and 0, and the
        // fence orders the value store before the wrapper is returned.
        ElementWrapper result = new ElementWrapper(4, (byte) 0);
        result.value = layout;
        VarHandle.storeStoreFence();
        return result;
    }
}
