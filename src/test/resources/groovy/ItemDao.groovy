class ItemDao {
    Tuple2 byMinQty(Map params) {
        new Tuple2("SELECT * FROM dao_item WHERE qty >= ? ORDER BY id", [params.qty])
    }

    Tuple2 countByMinQty(Map params) {
        new Tuple2("SELECT COUNT(1) FROM dao_item WHERE qty >= ?", [params.qty])
    }

    Tuple2 setQty(Map params) {
        new Tuple2("UPDATE dao_item SET qty = ? WHERE item_name = ?", [params.qty, params.name])
    }
}
