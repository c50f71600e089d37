/*
 * Wraps the generic Picker.show in one search dialog per domain object: supplier, element,
 * account, tax, retention, combined target and payment method. Each search lambda turns the typed
 * query into one Api.rows request, or two for the target picker, and maps every row to a Choice of
 * label, subtitle and data. Element, account and target pickers store a small JSON payload with
 * kind, key and label as the Choice data, and their create actions build the same shape, so
 * callers get one format whether the user picked or created. The supplier, tax, retention and
 * method pickers keep the raw row and convert it on pick.
 */
package co.dravavik.causacion

import android.app.Activity
import org.json.JSONObject

/** Higher-level selectors for the domain objects the workflow asks for. Each one wraps the generic
 *  [Picker.show] with a specific search endpoint, a rendering convention for label/subtitle, and
 *  optionally inline-create actions. */
object Pickers {

    /** Supplier picker over `base_model_s/user/`. Inline-create lets the operator add a supplier
     *  without leaving the form. */
    fun supplier(
        activity: Activity,
        api: Api,
        initial: String,
        nameHint: String,
        nitHint: String,
        onPicked: (Long, String) -> Unit
    ) {
        // Label is the trimmed full_name and subtitle the identification. The create action seeds
        // the new supplier's name from nameHint, or from the typed query when nameHint is empty,
        // and passes nitHint unchanged. Both the pick and create paths end in onPicked(id, label).
        // On pick, getLong("id") throws if the row lacks an id.
        Picker.show(
            activity,
            activity.getString(R.string.supplier),
            initial,
            { q ->
                api.rows(
                    "base_model_s/user/",
                    mapOf("q" to q, "_fields" to "id,full_name,identification"),
                    20
                ).map { row ->
                    Choice(row.optString("full_name").trim(), row.optString("identification"), row)
                }
            },
            createActions = listOf(
                CreateAction(activity.getString(R.string.create_supplier_action)) { q ->
                    Creator.supplier(
                        activity,
                        nameHint.ifEmpty { q },
                        nitHint
                    ) { id, label -> onPicked(id, label) }
                }
            ),
            onPick = { choice ->
                val id = choice.data.getLong("id")
                onPicked(id, choice.label)
            }
        )
    }

    /** Element picker; hands back a JSON with `kind` "element", `key` and `label`. */
    fun product(activity: Activity, api: Api, onPicked: (JSONObject) -> Unit) {
        // The Choice data is a new payload, not the raw row, so onPick can forward it as is. The
        // key is the element id as a string; optLong yields 0 when id is missing, giving key "0".
        // The typed query becomes the suggested name for an inline-created element.
        Picker.show(
            activity,
            activity.getString(R.string.target_element),
            "",
            { q ->
                api.rows(
                    "base_model_s/element/",
                    mapOf("q" to q, "_fields" to "id,name,sku"),
                    60
                ).map { row ->
                    Choice(
                        row.optString("name"),
                        row.optString("sku"),
                        JSONObject()
                            .put("kind", "element")
                            .put("key", row.optLong("id").toString())
                            .put("label", row.optString("name"))
                    )
                }
            },
            createActions = listOf(
                CreateAction(activity.getString(R.string.create_element_action)) { q ->
                    Creator.element(activity, q) { id, label ->
                        onPicked(
                            JSONObject()
                            .put("kind", "element")
                            .put("key", id.toString())
                            .put("label", label)
                        )
                    }
                }
            ),
            onPick = { choice -> onPicked(choice.data) }
        )
    }

    /** Bare account picker over the chart of accounts; hands back a JSON with `kind` "account",
     *  `key` and `label`. */
    fun account(activity: Activity, api: Api, onPicked: (JSONObject) -> Unit) {
        // Only active accounts are searched ("True" is sent as a string filter). The account code
        // is the key, and the label joins code and name, e.g. "1105 · Caja". The subtitle is left
        // empty because the code already appears in the label.
        Picker.show(
            activity,
            activity.getString(R.string.account_picker),
            "",
            { q ->
                api.rows(
                    "base_model_s/chartaccount/",
                    mapOf("q" to q, "active" to "True", "_fields" to "account,name"),
                    60
                ).map { row ->
                    Choice(
                        "${row.optString("account")} · ${row.optString("name")}",
                        "",
                        JSONObject()
                            .put("kind", "account")
                            .put("key", row.optString("account"))
                            .put("label", "${row.optString("account")} · ${row.optString("name")}")
                    )
                }
            },
            createActions = listOf(
                CreateAction(activity.getString(R.string.create_account_action)) { q ->
                    Creator.account(activity, q) { code, label ->
                        onPicked(
                            JSONObject()
                            .put("kind", "account")
                            .put("key", code)
                            .put("label", label)
                        )
                    }
                }
            ),
            onPick = { choice -> onPicked(choice.data) }
        )
    }

    /** Tax picker. The caller-supplied [extras] are shown as the create actions. */
    fun tax(
        activity: Activity,
        api: Api,
        extras: List<CreateAction>,
        onPicked: (TaxRef) -> Unit
    ) {
        // The raw tax row is kept as Choice data and turned into a TaxRef only on pick. The caller
        // alone decides which create actions appear, and none appear if extras is empty.
        Picker.show(
            activity,
            activity.getString(R.string.tax_picker),
            "",
            { q ->
                api.rows(
                    "base_model_s/tax/",
                    mapOf("q" to q, "_fields" to "id,name,tariff_or_percentage,base"),
                    200
                ).map { row ->
                    Choice(row.optString("name"), taxLabel(row), row)
                }
            },
            createActions = extras,
            onPick = { choice -> onPicked(taxRef(choice.data)) }
        )
    }

    /** Builds a [TaxRef] from a /tax/ row; a `base.id` of "1" marks a percentage tariff. */
    fun taxRef(row: JSONObject): TaxRef {
        // getLong throws when the row has no id. This also affects taxLabel, which calls this
        // function while the results are being rendered.
        val id = row.getLong("id")
        val name = row.optString("name")
        // A missing or non-numeric tariff falls back to 0.0 instead of failing.
        val tariff = row.optDouble("tariff_or_percentage", 0.0)
        // A missing base object yields null and compares unequal to "1", so such taxes count as
        // fixed values, not percentages.
        val isPercentage = row.optJSONObject("base")?.optString("id") == "1"
        return TaxRef(id, name, tariff, isPercentage)
    }

    /**
     * Builds the subtitle from the same tariff value that taxRef reads. For example, tariff 19
     * with base.id "1" shows "19.0 %", and with any other base it shows "19.0".
     */
    private fun taxLabel(row: JSONObject): String {
        val ref = taxRef(row)
        return if (ref.isPercentage) "${row.optDouble("tariff_or_percentage", 0.0)} %"
        else row.optDouble("tariff_or_percentage", 0.0).toString()
    }

    /** Retention picker; it offers no create action. */
    fun retention(activity: Activity, api: Api, onPicked: (RetentionRef) -> Unit) {
        // The subtitle shows the percentage with a 0.0 fallback. The raw row, including
        // minimum_base, is handed to RetentionRef.fromJson on pick. No createActions argument is
        // passed, so Picker.show's default applies.
        Picker.show(
            activity,
            activity.getString(R.string.retention_picker),
            "",
            { q ->
                api.rows(
                    "base_model_s/retention/",
                    mapOf("q" to q, "_fields" to "id,name,percentage,minimum_base"),
                    100
                ).map { row ->
                    Choice(
                        row.optString("name"),
                        "${row.optDouble("percentage", 0.0)} %",
                        row
                    )
                }
            },
            onPick = { choice -> onPicked(RetentionRef.fromJson(choice.data)) }
        )
    }

    /** Combined element + account picker for the per-line target selector. Accounts are only
     *  searched and offered for creation when [allowAccounts] is set. */
    fun target(activity: Activity, api: Api, allowAccounts: Boolean, onPicked: (JSONObject) -> Unit) {
        // Each query triggers up to two requests. The chart of accounts is only queried when
        // allowAccounts is true; otherwise accountRows is an empty list and no account request is
        // made. The subtitles mark each result as an account or an element, and the payloads use
        // the same kind/key/label shape as product and account. That lets a caller branch on
        // "kind" alone.
        Picker.show(
            activity,
            activity.getString(R.string.target),
            "",
            { q ->
                val accountRows = if (allowAccounts) api.rows(
                    "base_model_s/chartaccount/",
                    mapOf("q" to q, "active" to "True", "_fields" to "account,name"),
                    12
                ).map { row ->
                    Choice(
                        "${row.optString("account")} · ${row.optString("name")}",
                        activity.getString(R.string.target_account),
                        JSONObject()
                            .put("kind", "account")
                            .put("key", row.optString("account"))
                            .put("label", "${row.optString("account")} · ${row.optString("name")}")
                    )
                } else emptyList()
                // The element search asks only for id and name, since the target rows need no SKU
                // subtitle.
                val elementRows = api.rows(
                    "base_model_s/element/",
                    mapOf("q" to q, "_fields" to "id,name"),
                    8
                ).map { row ->
                    Choice(
                        row.optString("name"),
                        activity.getString(R.string.target_element),
                        JSONObject()
                            .put("kind", "element")
                            .put("key", row.optLong("id").toString())
                            .put("label", row.optString("name"))
                    )
                }
                // Elements are listed before accounts, whatever order the two requests return in.
                elementRows + accountRows
            },
            createActions = buildList {
                // Creating an element is always offered, using the typed query as its name.
                add(CreateAction(activity.getString(R.string.create_element_action)) { q ->
                    Creator.element(activity, q) { id, label ->
                        onPicked(
                            JSONObject()
                            .put("kind", "element")
                            .put("key", id.toString())
                            .put("label", label)
                        )
                    }
                })
                // Creating an account is offered only when accounts are also searchable, so the
                // create options match the search results.
                if (allowAccounts) {
                    add(CreateAction(activity.getString(R.string.create_account_action)) { q ->
                        Creator.account(activity, q) { code, label ->
                            onPicked(
                                JSONObject()
                                .put("kind", "account")
                                .put("key", code)
                                .put("label", label)
                            )
                        }
                    })
                }
            },
            onPick = { choice -> onPicked(choice.data) }
        )
    }

    /** Payment method picker over the active payment methods. */
    fun method(activity: Activity, api: Api, onPicked: (methodId: Long, label: String) -> Unit) {
        // Unlike the other pickers, this one filters by name__icontains rather than the generic q
        // parameter, and only active methods are returned. The Choice label is the method name,
        // and the id is read from the raw row on pick.
        Picker.show(
            activity,
            activity.getString(R.string.method),
            "",
            { q ->
                api.rows(
                    "base_model_s/paymentmethod/",
                    mapOf("name__icontains" to q, "active" to "True", "_fields" to "id,name"),
                    200
                ).map { row ->
                    Choice(row.optString("name"), "", row)
                }
            },
            onPick = { choice ->
                onPicked(choice.data.getLong("id"), choice.label)
            }
        )
    }
}
